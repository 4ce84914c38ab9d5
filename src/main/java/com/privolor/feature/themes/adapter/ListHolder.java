/*
 * Wraps a row layout around a nested RecyclerView, found by id, which a parent adapter fills with
 * a child adapter.
 */
package com.privolor.feature.themes.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;

public class ListHolder extends RecyclerView.ViewHolder {
    public RecyclerView list;

    ListHolder(View view) {
        super(view);
        list = (RecyclerView) view.findViewById(R.id.list);
    }
}
