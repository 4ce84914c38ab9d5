/*
 * Reports a clicked item view together with its list position.
 */
package com.privolor.ui.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
