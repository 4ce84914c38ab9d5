/*
 * Lists parallax layers as cards. Entry 0 is the background, later entries are numbered layers,
 * and a null Uri becomes an add-layer cell. One position is selected, and the selected card shows
 * its control bars and a selected border. selectPosition, setUris, removeLayer and moveLayer keep
 * that selection in range and rebind the affected cells. Actions go out through
 * LayerActionListener, and CustomParallaxTouchCallback calls moveLayer during a drag, which
 * reorders the shared Uri list in place.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.livewallpaperpro.R;

import java.util.Collections;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import jp.wasabeef.picasso.transformations.CropSquareTransformation;
import com.privolor.utils.ExifRotationTransformation;
import com.privolor.utils.ImageUtils;

public class CustomParallaxLayersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Uri> uris;
    private LayerActionListener listener;
    /**
     * Starts at 0, so the background is selected until selectPosition changes it.
     */
    private int selectedPosition;
    private Context context;

    public CustomParallaxLayersAdapter(Context context, List<Uri> uris, LayerActionListener listener){
        this.context = context;
        this.uris = uris;
        this.listener = listener;
    }

    /**
     * Rebinds the old cell and the new one, so the old cell loses its border and bars and the new
     * one gains them.
     */
    public void selectPosition(int position){
        int prevPosition = this.selectedPosition;


        this.selectedPosition = position;

        notifyItemChanged(prevPosition);
        notifyItemChanged(selectedPosition);
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Uri uri = uris.get(position);
        LayerViewHolder layerViewHolder = (LayerViewHolder)holder;
        // Cleared first because holders are recycled; the background or add cell must not keep a
        // drag handler from a layer bound earlier.
        layerViewHolder.previewImage.setOnLongClickListener(null);

        if(uri == null){
            layerViewHolder.previewImage.setVisibility(View.GONE);
            layerViewHolder.topLayout.setVisibility(View.GONE);
            layerViewHolder.bottomLayout.setVisibility(View.GONE);
            layerViewHolder.addLayerLayout.setVisibility(View.VISIBLE);
            layerViewHolder.borderView.setVisibility(View.GONE);

            layerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null){
                        return;
                    }

                    listener.onAddLayer();
                }
            });
        }
        else {
            layerViewHolder.previewImage.setVisibility(View.VISIBLE);
            layerViewHolder.topLayout.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            // Only index 0 lacks a delete button and is named Background; the others are numbered
            // by position, e.g. index 2 shows Layer 2.
            layerViewHolder.deleteButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            layerViewHolder.bottomLayout.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
            layerViewHolder.addLayerLayout.setVisibility(View.GONE);
            layerViewHolder.borderView.setVisibility(View.VISIBLE);
            layerViewHolder.layerNameText.setText(position == 0 ? "Background" : "Layer " + position);
            layerViewHolder.borderView.setBackgroundResource(selectedPosition==position ? R.drawable.custom_parallax_layer_border_selected : R.drawable.custom_parallax_layer_border);

            // Scales to the view, crops square, rounds the corners by the dimen resource radius,
            // and finally applies ExifRotationTransformation built from the path ImageUtils
            // returns for the Uri.
            Picasso.get().load(uri).fit().centerCrop().transform(new CropSquareTransformation())
                    .transform(new RoundedCornersTransformation((int)context.getResources().getDimension(R.dimen.custom_parallax_image_round_corner), 0))
                    .transform(new ExifRotationTransformation(ImageUtils.getFilePath(context, uri))).into(layerViewHolder.previewImage);

            layerViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    // position is captured at bind time, which is why removeLayer and moveLayer
                    // rebind the rows whose index changed.
                    listener.onEditLayer(position);
                }
            });

            layerViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }

                    listener.onDeleteLayer(position);
                }
            });

            // Drops the add-cell click handler a recycled holder may carry, so only the preview
            // reacts to taps.
            layerViewHolder.itemView.setOnClickListener(null);
            layerViewHolder.previewImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null){
                        return;
                    }

                    // A tap only changes the selection inside the adapter; the listener is checked
                    // but not called.
                    selectPosition(position);
                }
            });

            // Index 0 is never given a drag handler, so only layers from index 1 up start a drag
            // on long press.
            if(position > 0) {
                layerViewHolder.previewImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        listener.onStartDrag(layerViewHolder);
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_parallax_image_cell, parent, false);

        return new LayerViewHolder(view);
    }

    public void setUris(List<Uri> uris){
        this.uris = uris;

        // Keeps the selection below the last index, which moveLayer also refuses as a target; e.g.
        // with 4 entries a selection of 3 becomes 2, and a single entry gives -1.
        if(selectedPosition >= uris.size() - 1){
            selectedPosition = uris.size() - 2;
        }

        notifyDataSetChanged();
    }

    /**
     * Removes from the same list object passed in, so its owner sees the change. The rows after it
     * are rebound, since names and click positions depend on position, and the selection follows
     * its layer.
     */
    public void removeLayer(int index){
        this.uris.remove(index);
        // Removing the selected entry itself leaves the index unchanged, so the entry that slides
        // into its place becomes selected.
        if(selectedPosition > index){
            selectedPosition--;
        }
        notifyItemRemoved(index);
        // The count is uris.size() - index; e.g. removing index 1 from 5 entries leaves 4 and
        // rebinds rows 1 to 3.
        notifyItemRangeChanged(index, uris.size() - index);
    }

    public boolean moveLayer(int from, int to){
        // NOTE Can't move to item 0 or to the last item
        if(from >= uris.size() || to <= 0 || to >= uris.size() - 1){
            return true;
        }

        // Adjacent swaps carry the entry along, e.g. moving 1 to 3 turns [a,b,c,d,e] into
        // [a,c,d,b,e].
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(uris, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(uris, i, i - 1);
            }
        }

        // The selection is exchanged between the two end positions only; entries in between keep
        // their index.
        if(selectedPosition == from){
            selectedPosition = to;
        }
        else if(selectedPosition == to){
            selectedPosition = from;
        }

        // The two changed calls rebind the names and captured positions at both ends after the
        // move animation.
        notifyItemMoved(from, to);
        notifyItemChanged(from);
        notifyItemChanged(to);

        listener.onLayerMoved(from, to);

        return true;
    }

    public class LayerViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        ImageView editButton;
        ImageView deleteButton;
        TextView layerNameText;
        View topLayout;
        View bottomLayout;
        View addLayerLayout;
        View borderView;

        LayerViewHolder(View view) {
            super(view);
            previewImage = view.findViewById(R.id.customParallaxImageCellPreview);
            editButton = view.findViewById(R.id.customParallaxImageCellEditButton);
            deleteButton = view.findViewById(R.id.customParallaxImageCellDeleteButton);
            layerNameText = view.findViewById(R.id.customParallaxImageCellLayerName);
            topLayout = view.findViewById(R.id.customParallaxImageCellTopLayout);
            bottomLayout = view.findViewById(R.id.customParallaxImageCellBottomLayout);
            addLayerLayout = view.findViewById(R.id.customParallaxImageCellAddLayerLayout);
            borderView = view.findViewById(R.id.customParallaxImageCellBorder);
        }
    }

    /**
     * onLayerMoved receives the same from and to that were just applied to the list.
     */
    public interface LayerActionListener {
        void onEditLayer(int index);
        void onDeleteLayer(int index);
        void onAddLayer();
        void onLayerMoved(int from, int to);
        void onStartDrag(RecyclerView.ViewHolder holder);
    }
}
