/*
 * Display mode of a collapsible category; CollapsibleItem starts as COLLAPSED.
 */
package com.privolor.feature.custom.wizard;

enum ItemFilter {
    COLLAPSED,
    ALL
}
