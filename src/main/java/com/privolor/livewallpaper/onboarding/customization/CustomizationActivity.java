/*
 * Hosts the keyboard apply screen: the activity sets a single-container layout and places an
 * ApplyFragment in it, and the toolbar's up arrow acts as the back button.
 */
package com.privolor.livewallpaper.onboarding.customization;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.privolor.livewallpaperpro.R;

public class CustomizationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple);

        // On recreation the fragment manager restores the existing fragment, so a new one is only
        // added when there is no saved state.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment();
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_simple_content, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    private Fragment createFragment() {
        return new ApplyFragment();
    }
}
