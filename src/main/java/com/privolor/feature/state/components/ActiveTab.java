/*
 * Requests a switch of the main pager to the tab held in tabId; appliedTab builds that request for
 * the local wallpapers tab.
 */
package com.privolor.feature.state.components;

import com.privolor.feature.state.Component;
import com.privolor.livewallpaper.helper.NavigationTab;

/**
 * The main pager tab to switch to.
 */
public class ActiveTab implements Component {
    public final NavigationTab.Id tabId;

    public ActiveTab(NavigationTab.Id tabId) {
        this.tabId = tabId;
    }

    /**
     * The tab that lists the local wallpapers, where an applied wallpaper is shown.
     */
    public static ActiveTab appliedTab() {
        return new ActiveTab(NavigationTab.Id.TAB_LOCAL);
    }
}
