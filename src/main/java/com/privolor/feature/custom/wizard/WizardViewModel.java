/*
 * Turns wizard intents into a stream of WizardState. Each intent becomes an action, actions are
 * routed by type to transformers that produce results, and a scan folds the results into states
 * starting from WizardState.empty(). A load reads image paths and then video paths on an io thread
 * and delivers both results on the main thread, so one load normally yields two state changes,
 * images first. The last state is cached, so a late subscriber gets it at once.
 */
package com.privolor.feature.custom.wizard;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.privolor.livewallpaperpro.R;
import com.privolor.state.Reducer;
import com.privolor.utils.ImageUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class WizardViewModel extends AndroidViewModel implements Reducer<WizardIntent, WizardState> {
    
    /**
     * Feeds createStateStream; it receives whatever processIntents subscribes it to.
     */
    private PublishSubject<WizardIntent> intents;
    private Observable<WizardState> states;
    
    public WizardViewModel(Application application) {
        super(application);
        this.intents = PublishSubject.create();
        this.states = createStateStream();
    }

    /**
     * Only LoadIntent is mapped. Any other intent throws inside map, which ends the state stream
     * with an error.
     */
    private WizardAction toAction(WizardIntent intent) {
        if (intent instanceof WizardIntent.LoadIntent) {
            WizardIntent.LoadIntent loadIntent = (WizardIntent.LoadIntent) intent;
            return WizardAction.LoadAction.create(loadIntent.imagesFilter(),
                                                  loadIntent.videosFilter());
        }
        throw new IllegalArgumentException("Unknown intent " + intent);
    }

    private Observable<WizardState> createStateStream() {
        // Steps in order: map intents to actions, turn actions into results, fold each result into
        // the previous state, drop states equal to the last one, then share. Equality is
        // value-based, so a reload that finds the same paths under the same filters emits nothing.
        // replay(1) keeps the latest state, and autoConnect(0) subscribes at once, so the seed
        // state is held before anyone subscribes.
        return intents.map((WizardIntent intent) -> toAction(intent))
                      .compose(actionTransformer)
                      .scan(WizardState.empty(), reducer)
                      .distinctUntilChanged()
                      .replay(1)
                      .autoConnect(0);
    }
    
    /**
     * Joins the two lists from ImageUtils, the one for flag false first; duplicates between them
     * are kept.
     */
    private List<String> loadImagePaths() {
        Application application = getApplication();
        List<String> imagesDev = ImageUtils.getAllImagePaths(application, false);
        List<String> imagesLive = ImageUtils.getAllImagePaths(application, true);
        List<String> images = new ArrayList<>();
        images.addAll(imagesDev);
        images.addAll(imagesLive);
        return images;
    }

    private List<String> loadVideoPaths() {
        Application application = getApplication();
        List<String> videosDev = ImageUtils.getAllVideoPaths(application, false);
        List<String> videosLive = ImageUtils.getAllVideoPaths(application, true);
        List<String> videos = new ArrayList<>();
        videos.addAll(videosDev);
        videos.addAll(videosLive);
        return videos;
    }

    /**
     * Subscribes the subject to the given stream. That stream's completion or error is passed on
     * to the subject, after which no later intents are processed.
     */
    public void processIntents(Observable<WizardIntent> intents) {
        intents.subscribe(this.intents);
    }

    public Observable<WizardState> getStates() {
        return states;
    }

    private Observable<WizardResult.VideosResult> loadVideos(ItemFilter filter) {
        // Paths are read when the result is subscribed, not when this method is called. An
        // exception while reading becomes a FAILURE result instead of an error in the stream;
        // loadImages works the same way.
        return Observable.create((ObservableOnSubscribe<List<String>>) e -> {
            e.onNext(loadVideoPaths());
            e.onComplete();
        })
                     .map((List<String> items) -> WizardResult.VideosResult.create(items, filter))
                     .onErrorReturn(WizardResult.VideosResult::createError);
    }

    private Observable<WizardResult.ImagesResult> loadImages(ItemFilter filter) {
        return Observable.create((ObservableOnSubscribe<List<String>>) e -> {
            e.onNext(loadImagePaths());
            e.onComplete();
        })
                     .map((List<String> items) -> WizardResult.ImagesResult.create(items, filter))
                     .onErrorReturn(WizardResult.ImagesResult::createError);
    }

    /*
     ********* Reducers and Transformers **********
     */

    private final ObservableTransformer<WizardAction.LoadAction, WizardResult> loadTransformer = actions ->

            actions.flatMap((Function) (new Function<WizardAction.LoadAction, ObservableSource>() {
                @Override
                public ObservableSource apply(WizardAction.LoadAction action) {
                    // concat subscribes to the videos load only after the images load completes,
                    // so the reducer always sees the images result first.
                    return Observable.concat(loadImages(action.imagesFilter()),
                                        loadVideos(action.videosFilter()))
                                     .subscribeOn(Schedulers.io());
                }
            }))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

    private final ObservableTransformer<WizardAction.RetryAction, WizardResult> retryTransformer = actions ->

            actions.flatMap((Function) (new Function<WizardAction.RetryAction, ObservableSource>() {
                @Override
                public ObservableSource apply(WizardAction.RetryAction action) {
                    // Answers with NoOpResult, which the reducer turns into an equal state that
                    // distinctUntilChanged then drops.
                    return Observable.just(WizardResult.NoOpResult.create());
                }
            }));

    private final ObservableTransformer<WizardAction, WizardResult> actionTransformer = actions ->

            actions.publish(sharedActions ->
                              Observable.merge(
                                      sharedActions.ofType(WizardAction.LoadAction.class)
                                                   .compose(loadTransformer),

                                      sharedActions.ofType(WizardAction.RetryAction.class)
                                                   .compose(retryTransformer))
                               .mergeWith(sharedActions.filter(new Predicate<WizardAction>() {
                                   @Override
                                   public boolean test(WizardAction o) {
                                       return !(o instanceof WizardAction.LoadAction)
                                               && !(o instanceof WizardAction.RetryAction);
                                   }
                               }).flatMap((Function) new Function<WizardAction, ObservableSource>() {
                                   @Override
                                   public ObservableSource apply(WizardAction wizardAction) {
                                       return Observable.error(new IllegalArgumentException("Unknown action type: " + wizardAction));
                                   }
                               })));



    private final BiFunction<WizardState, ? super WizardResult, WizardState> reducer =
            (WizardState state, WizardResult result) -> {
                WizardState.Builder builder = state.toBuilder();
                if (result instanceof WizardResult.ImagesResult) {
                    WizardResult.ImagesResult imagesResult = (WizardResult.ImagesResult) result;
                    switch (imagesResult.status()) {
                        case SUCCESS: {
                            // A null filter in the result keeps the state's current filter. For
                            // example, a LoadIntent with a null images filter reloads images under
                            // whatever filter was last set.
                            ItemFilter filter = imagesResult.filter() != null ? imagesResult.filter() :
                                    state.imagesFilter();
                            builder.setImagesTitle(getString(R.string.custom_image));
                            // The limit is applied to the stored list, so collapsing drops the
                            // rest from the state, and expanding needs the full list from a new
                            // load.
                            builder.setImages(applyPreviewLimit(imagesResult.items(), filter));
                            builder.setImagesFilter(filter);
                            builder.setError(null);
                            return builder.build();
                        }
                        case FAILURE: {
                            // On failure only the error changes; the earlier paths, title and
                            // filter stay.
                            builder.setError(imagesResult.error());
                            return builder.build();
                        }
                    }
                } else if (result instanceof WizardResult.VideosResult) {
                    WizardResult.VideosResult videosResult = (WizardResult.VideosResult) result;
                    switch (videosResult.status()) {
                        case SUCCESS: {
                            ItemFilter filter = videosResult.filter() != null ? videosResult.filter() :
                                    state.videosFilter();
                            builder.setVideosTitle(getString(R.string.custom_video));
                            builder.setVideos(applyPreviewLimit(videosResult.items(), filter));
                            builder.setVideosFilter(filter);
                            builder.setError(null);
                            return builder.build();
                        }
                        case FAILURE: {
                            builder.setError(videosResult.error());
                            return builder.build();
                        }
                    }
                } else if (result instanceof WizardResult.NoOpResult) {
                    return builder.build();
                }
                // Reached for an unknown result type or for a status other than SUCCESS and
                // FAILURE.
                throw new IllegalStateException("Mishandled result? Should never happen.");
            };

    /**
     * ALL returns the list as is. COLLAPSED or any other value keeps at most the first 8 paths;
     * for example, 20 become 8 and 5 stay 5. The cut is a subList view of the loaded list.
     */
    private static List<String> applyPreviewLimit(List<String> list, ItemFilter filter) {
        switch (filter) {
            case ALL:
                return list;
            case COLLAPSED:
            default:
                if (list.isEmpty()) {
                    return list;
                }
                int limit = 8;
                return list.subList(0, Math.min(limit, list.size()));
        }
    }
    
    private String getString(int id) {
        return getApplication().getString(id);
    }
}
