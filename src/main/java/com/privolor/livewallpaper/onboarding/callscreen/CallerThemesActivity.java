/*
 * Shows the caller theme gallery and opens a theme's detail screen when the shared CallerViewModel
 * state stream reports a call-screen click. onCreate adds the gallery once. Each onResume
 * subscribes to the stream and handles only states that are not yet consumed. The detail fragment
 * replaces the gallery on the back stack, so Up or Back returns to the gallery.
 */
package com.privolor.livewallpaper.onboarding.callscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.caller.CallerThemeDetail;
import com.privolor.caller.CallerThemesGallery;
import com.privolor.caller.CallerViewModel;
import com.privolor.feature.state.ComponentStore;
import com.privolor.feature.state.components.CallScreenClick;
import com.privolor.livewallpaperpro.R;

import io.reactivex.functions.Predicate;

public class CallerThemesActivity extends AppCompatActivity {

    private CallerViewModel callerViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        callerViewModel = ViewModelProviders.of(this).get(CallerViewModel.class);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.caller_themes_caller_animations));
        // On recreation the FragmentManager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content,
                    createGalleryFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AutoDispose ties the subscription to the lifecycle: started in onResume, it ends at
        // onPause, so each resume makes a new subscription.
        callerViewModel.getStateStream()
                .filter((Predicate<ComponentStore>) state -> !state.hasConsumed())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(state -> {
                    if (state.has(CallScreenClick.class)) {
                        // Marked consumed before navigating, so a later subscription, which
                        // filters on hasConsumed, does not open the same detail again.
                        state.markConsumed();
                        CallScreenClick click = state.get(CallScreenClick.class);
                        showThemeDetail(click.themeShortName, click.themeId);
                    }
                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegates to Back, which pops the detail fragment when one is on the back stack and
        // otherwise closes the activity.
        super.onBackPressed();
        return true;
    }

    private Fragment createGalleryFragment() {
        return CallerThemesGallery.newInstance(false);
    }

    private void showThemeDetail(String themeShortName, String themeId) {
        Fragment caller = CallerThemeDetail.newInstance(themeShortName, themeId, "");
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_simple_content, caller);

        //and tell the FragmentManager to add the transaction to the back stack (add null here to avoid naming it)
        transaction.addToBackStack(null);

        transaction.commit();
    }
}
