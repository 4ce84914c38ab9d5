/*
 * Takes a Context so the title can come from localized string resources.
 */
package com.privolor.navigation;

import android.content.Context;

/**
 * A screen fragment that names itself. FragmentStackManager posts this title when the fragment
 * comes to the top; other screens get the default title.
 */
public interface TitleProvider {
    String provideTitle(Context context);
}
