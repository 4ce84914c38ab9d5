/*
 * Shows slideshow images as cells and treats a null Uri entry as an add-more cell. Users can
 * delete and reorder images, and the adapter reports these actions through SlideshowListener.
 * onCreateViewHolder picks one of two cell layouts from DetailLayoutConfig. onBindViewHolder
 * switches each cell between the add view and a preview with delete and long-press drag handlers.
 * CustomSlideshowTouchCallback calls moveImage during a drag, and removeImage removes an entry in
 * place and rebinds every row.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.ExifRotationTransformation;
import com.privolor.utils.ImageUtils;

import java.util.Collections;
import java.util.List;

public class CustomSlideshowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Uri> uris;
    private SlideshowListener listener;
    private Context context;

    public CustomSlideshowAdapter(Context context, List<Uri> uris, SlideshowListener listener){
        this.context = context;
        this.uris = uris;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Uri uri = this.uris.get(position);
        SlideshowViewHolder slideshowViewHolder = (SlideshowViewHolder)holder;
        // Reset because holders are recycled; the add cell must not keep a drag handler from an
        // image bound earlier.
        slideshowViewHolder.previewImage.setOnLongClickListener(null);

        if(uri == null){
            slideshowViewHolder.previewImage.setVisibility(View.GONE);
            slideshowViewHolder.deleteButton.setVisibility(View.GONE);
            slideshowViewHolder.addMoreLayout.setVisibility(View.VISIBLE);
            slideshowViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null){
                        return;
                    }

                    listener.onAddMore();
                }
            });
        }
        else{
            slideshowViewHolder.previewImage.setVisibility(View.VISIBLE);
            // Delete is offered only while the list holds more than two entries, which is why
            // removeImage rebinds every row when the size changes.
            slideshowViewHolder.deleteButton.setVisibility(this.uris.size() > 2 ? View.VISIBLE : View.GONE);
            slideshowViewHolder.addMoreLayout.setVisibility(View.GONE);

            Picasso.get().load(uri).fit().centerCrop().transform(new ExifRotationTransformation(ImageUtils.getFilePath(context, uri))).into(slideshowViewHolder.previewImage);

            slideshowViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener == null){
                        return;
                    }

                    // Reads the position when clicked, so it stays correct after moves that did
                    // not rebind this cell.
                    listener.onDeleteImage(slideshowViewHolder.getAdapterPosition());
                }
            });

            slideshowViewHolder.itemView.setOnClickListener(null);

            // Every image cell, including index 0, starts a drag on long press, but moveImage
            // refuses target 0.
            slideshowViewHolder.previewImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onStartDrag(slideshowViewHolder);
                    return false;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DetailLayoutConfig configFetch = DetailLayoutConfig.fetch();
        // The flag is read for each new holder, so holders made earlier keep whichever layout they
        // were inflated with.
        int cellLayoutId = configFetch.flagE ? R.layout.custom_slideshow_image_cell_redesign : R.layout.custom_slideshow_image_cell;
        View view = LayoutInflater.from(parent.getContext()).inflate(cellLayoutId, parent, false);

        return new SlideshowViewHolder(view);
    }

    public void setUris(List<Uri> uris){
        this.uris = uris;
        notifyDataSetChanged();
    }

    public void removeImage(int index){
        uris.remove(index);
        notifyItemRemoved(index);
        // The other cells' delete buttons depend on the list size.
        notifyItemRangeChanged(0, uris.size());
    }

    public boolean moveImage(int from, int to){
        // Target 0 keeps the first entry fixed; unlike the layers adapter, the last index is a
        // valid target, e.g. with 4 entries targets 1 to 3 pass. Refused moves still return true.
        if(from >= uris.size() || to <= 0 || to >= uris.size()){
            return true;
        }

        // Adjacent swaps carry the entry along, e.g. moving 2 to 0 would rotate, but moving 3 to 1
        // turns [a,b,c,d] into [a,d,b,c].
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(uris, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(uris, i, i - 1);
            }
        }

        // Only the move is announced, because bound cells hold no position; delete reads the
        // adapter position when it is clicked.
        notifyItemMoved(from, to);

        return true;
    }

    public class SlideshowViewHolder extends RecyclerView.ViewHolder {
        ImageView previewImage;
        ImageView deleteButton;
        View addMoreLayout;

        SlideshowViewHolder(View view) {
            super(view);
            previewImage = view.findViewById(R.id.customSlideshowImageCellPreview);
            deleteButton = view.findViewById(R.id.customSlideshowImageCellDeleteButton);
            addMoreLayout = view.findViewById(R.id.customSlideshowImageCellAddMoreLayout);
        }
    }

    public interface SlideshowListener {
        void onDeleteImage(int index);
        void onAddMore();
        void onStartDrag(RecyclerView.ViewHolder holder);
    }
}
