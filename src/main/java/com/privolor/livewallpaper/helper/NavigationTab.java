/*
 * Defines fixed navigation tab descriptors, each pairing a tab Id, a title string resource and the
 * fragment class to show, all built once in the static initializer through a private Builder. The
 * descriptors are then grouped into ordered arrays, one per tab layout. indexOf finds a tab's
 * position in a chosen layout by its Id. Several descriptors share an Id (TAB_NEW, TAB_CUSTOM,
 * TAB_LOCAL), so a lookup matches a tab's role in a layout rather than one exact descriptor.
 */
package com.privolor.livewallpaper.helper;

import com.privolor.FeatureFlags;
import com.privolor.caller.CallerThemesGallery;
import com.privolor.feature.custom.FragmentCustomMain;
import com.privolor.feature.custom.FragmentCustomMainV2;
import com.privolor.feature.custom.FragmentCustomMainV4;
import com.privolor.feature.custom.wizard.CustomWizardStartTab;
import com.privolor.feature.home.HomeFragment;
import com.privolor.feature.themes.ThemesFragment;
import com.privolor.feature.themes.ThemesWithFiltersFragment;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.fragment.FragmentLocal;

public class NavigationTab {
	/**
	 * These fields are public and not final, so writing one changes the shared static descriptor
	 * in every layout array that holds it.
	 */
	public Id tabId;
	public int titleRes;
	public Class fragmentClass;

	// Tabs
	public static final NavigationTab NEW_THEMES;
	/**
	 * Same Id and title as NEW_THEMES; only its fragment differs, chosen from FeatureFlags.ENABLED
	 * in the static block.
	 */
	public static final NavigationTab NEW_THEMES_FILTERED;
	public static final NavigationTab NEW_GALLERY;
	public static final NavigationTab CUSTOM_CREATE;
	public static final NavigationTab CUSTOM_V2;
	public static final NavigationTab CUSTOM_V4;
	public static final NavigationTab CUSTOM_MAIN;
	public static final NavigationTab CUSTOM_WIZARD;
	public static final NavigationTab CALL_SCREEN;
	public static final NavigationTab LOCAL;
	public static final NavigationTab HOME;
	public static final NavigationTab MY_THEMES;

	/**
	 * Each layout array lists its tabs in display order, and indexOf returns positions in that
	 * order.
	 */
	public static final NavigationTab[] PRIMARY_TABS;

	public static final NavigationTab[] HOME_TABS;

	public static final NavigationTab[] FILTERED_TABS;

	public static final NavigationTab[] CUSTOM_TABS;

	public static final NavigationTab[] CALL_TABS;

	public static final NavigationTab[] WIZARD_TABS;

	public static final NavigationTab[] MINIMAL_TABS;

	/**
	 * Refers to the very same array object as CUSTOM_TABS, so writing an element through either
	 * name changes both.
	 */
	public static final NavigationTab[] ALT_TABS;

	/**
	 * Linear search that returns the first position whose tab Id equals tabId, or -1 when the
	 * array or tabId is null or no tab matches; for example indexOf(HOME_TABS, Id.TAB_CUSTOM)
	 * returns 2, the CUSTOM_V2 entry.
	 */
	public static int indexOf(NavigationTab[] array, Id tabId){
		int index = -1;
		if(array == null)
			return -1;
		if(tabId == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			// Each element must be non-null with its tabId set, or this line throws
			// NullPointerException; enum equals compares identity.
			if(array[i].tabId.equals(tabId)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Private, so the static block is the only place instances are made; it copies the builder's
	 * three values.
	 */
	private NavigationTab(Builder builder) {
		tabId = builder.tabId;
		titleRes = builder.titleRes;
		fragmentClass = builder.fragment;
	}

	private static Builder newBuilder() {
		return new Builder();
	}

	static {
		// One local variable is reused, but a fresh Builder is taken before each tab, so no value
		// carries over from the tab before. The arrays are filled last because they reference the
		// constants assigned here.
		NavigationTab.Builder builder;
		builder = newBuilder();
		builder.setId(Id.TAB_NEW);
		builder.setTitleRes(R.string._new);
		builder.setFragment(ThemesFragment.class );
		NEW_THEMES = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_NEW);
		builder.setTitleRes(R.string._new);
		// FeatureFlags.ENABLED is read once, when this class initializes, so changing it later
		// does not switch this tab's fragment.
		builder.setFragment(FeatureFlags.ENABLED ? ThemesFragment.class : ThemesWithFiltersFragment.class);
		NEW_THEMES_FILTERED = builder.build();


		// NEW_GALLERY, CUSTOM_MAIN and MY_THEMES are built but placed in none of the layout arrays
		// below.
		builder = newBuilder();
		builder.setId(Id.TAB_NEW);
		builder.setTitleRes(R.string.tab_wallpapers_gallery);
		builder.setFragment(ThemesFragment.class);
		NEW_GALLERY = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CUSTOM);
		builder.setTitleRes(R.string.tab_create);
		builder.setFragment(FragmentCustomMainV2.class);
		CUSTOM_CREATE = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CUSTOM);
		builder.setTitleRes(R.string.custom_tab);
		builder.setFragment(FragmentCustomMainV2.class);
		CUSTOM_V2 = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CUSTOM);
		builder.setTitleRes(R.string.custom_tab);
		builder.setFragment(FragmentCustomMainV4.class);
		CUSTOM_V4 = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CUSTOM);
		builder.setTitleRes(R.string.custom_tab);
		builder.setFragment(FragmentCustomMain.class);
		CUSTOM_MAIN = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CUSTOM);
		builder.setTitleRes(R.string.custom_tab);
		builder.setFragment(CustomWizardStartTab.class);
		CUSTOM_WIZARD = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_CALL_SCREEN);
		builder.setTitleRes(R.string.tab_call_screen);
		builder.setFragment(CallerThemesGallery.class);
		CALL_SCREEN = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_LOCAL);
		builder.setTitleRes(R.string.local);
		builder.setFragment(FragmentLocal.class);
		LOCAL = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_HOME);
		builder.setTitleRes(R.string.tab_home);
		builder.setFragment(HomeFragment.class);
		HOME = builder.build();

		builder = newBuilder();
		builder.setId(Id.TAB_LOCAL);
		builder.setTitleRes(R.string.tab_my_themes);
		builder.setFragment(FragmentLocal.class);
		MY_THEMES = builder.build();

		PRIMARY_TABS = new NavigationTab[]{CUSTOM_CREATE, NEW_THEMES, CALL_SCREEN, LOCAL};

		HOME_TABS = new NavigationTab[]{HOME, NEW_THEMES, CUSTOM_V2, LOCAL};

		FILTERED_TABS = new NavigationTab[]{HOME, NEW_THEMES_FILTERED, CUSTOM_V2, LOCAL};

		CUSTOM_TABS = new NavigationTab[]{HOME, NEW_THEMES_FILTERED, CUSTOM_V4, LOCAL};

		// Two-tab layout: indexOf gives 0 for TAB_NEW, 1 for TAB_LOCAL and -1 for any other Id.
		CALL_TABS = new NavigationTab[]{NEW_THEMES_FILTERED, LOCAL};

		WIZARD_TABS = new NavigationTab[]{HOME, NEW_THEMES_FILTERED, CUSTOM_WIZARD, LOCAL};

		MINIMAL_TABS = new NavigationTab[]{HOME, NEW_THEMES_FILTERED, LOCAL};

		ALT_TABS = CUSTOM_TABS;
	}

	/**
	 * Each Id carries a string key; indexOf compares the constants themselves, not these keys.
	 * TAB_NONE, TAB_TOP and TAB_REWARDS are given to no tab built here.
	 */
	public enum Id {
		TAB_NONE(""),
		TAB_HOME("home"),
		TAB_CUSTOM("custom"),
		TAB_NEW("new"),
		TAB_CALL_SCREEN("callscreen"),
		TAB_TOP("top"),
		TAB_LOCAL("local"),
		TAB_REWARDS("rewards");

		public String key;
		Id(String key) {
			this.key = key;
		}
	}

	@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
	private static final class Builder {
		private Id tabId;
		private int titleRes;
		private Class fragment;

		private Builder setId(Id value) {
			tabId = value;
			return this;
		}

		private Builder setTitleRes(int value) {
			titleRes = value;
			return this;
		}

		private Builder setFragment(Class fragment) {
			this.fragment = fragment;
			return this;
		}

		private NavigationTab build() {
			return new NavigationTab(this);
		}
	}
}
