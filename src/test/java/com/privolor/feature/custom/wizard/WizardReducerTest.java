/*
 * Tests WizardViewModel together with FakeMediaStore. LoadIntents are pushed through a
 * PublishSubject into processIntents, every emitted WizardState is recorded in a list, and last
 * polls the main looper until a given number of states has arrived. The assertions check the
 * 8-item preview, the full list after expanding, and that each kind keeps its own filter.
 */
package com.privolor.feature.custom.wizard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.privolor.feature.custom.FakeMediaStore;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wizard's reducer: a preview of 8 items per kind, ALL on expanding, filters kept per kind. */
@RunWith(RobolectricTestRunner.class)
public class WizardReducerTest {

    /**
     * Idles the main looper and sleeps 20 ms per round for at most 3000 rounds, which is 60 s. It
     * then returns the newest state whether or not count was reached, so a shortfall shows up in
     * the assertions; an empty list makes get throw.
     */
    private static WizardState last(List<WizardState> states, int count) throws Exception {
        // At most a minute: a bound that a loaded machine does not reach.
        for (int i = 0; i < 3000 && states.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return states.get(states.size() - 1);
    }

    private static String[] paths(int count) {
        String[] paths = new String[count];
        // Gives distinct paths from "/sdcard/DCIM/0" upward; no such files need to exist, because
        // only the store's rows are read.
        for (int i = 0; i < count; i++) paths[i] = "/sdcard/DCIM/" + i;
        return paths;
    }

    @Test
    public void previewShowsEightUntilExpandedAndKeepsTheOtherKindsFilter() throws Exception {
        // The system's media store with 11 external images and 3 external videos.
        FakeMediaStore.install(paths(11), paths(3));
        // The view model subscribes to its intents on an io thread; the screen sends its first
        // intent only on resume, long after. Here the next line sends it at once, so that
        // subscription is made on this thread, or a busy machine would let the intent go unheard.
        RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.trampoline());
        WizardViewModel viewModel = new WizardViewModel((Application) RuntimeEnvironment.getApplication());
        PublishSubject<WizardIntent> intents = PublishSubject.create();
        // The intents are wired up before anything is sent, because a PublishSubject drops items
        // that no subscriber is there to receive.
        viewModel.processIntents(intents);
        List<WizardState> states = new ArrayList<>();
        // Every state is recorded, so last can count emissions.
        viewModel.getStates().subscribe(states::add);

        intents.onNext(WizardIntent.LoadIntent.createCollapsed());
        // With the third state, the images are cut to 8 of 11, and the videos show all 3 because 3
        // is below the preview size.
        WizardState state = last(states, 3);
        assertEquals(8, state.images().size());
        assertEquals(3, state.videos().size());

        // Expanding the images: all 11; the videos' filter, not named, stays collapsed.
        intents.onNext(WizardIntent.LoadIntent.create(ItemFilter.ALL, null));
        // The fourth state shows all 11 images.
        state = last(states, 4);
        assertEquals(11, state.images().size());
        assertEquals(ItemFilter.ALL, state.imagesFilter());
        assertEquals(ItemFilter.COLLAPSED, state.videosFilter());

        // Collapsing again: back to 8, so the stream lived through the videos' unnamed filter.
        intents.onNext(WizardIntent.LoadIntent.create(ItemFilter.COLLAPSED, null));
        // The fifth state brings the images back to 8 while the videos are still 3.
        state = last(states, 5);
        assertEquals(8, state.images().size());
        assertEquals(3, state.videos().size());
    }
}
