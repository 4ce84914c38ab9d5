/*
 * Shows wallpaper types as cards whose icon, title and colours are chosen from the type name. A
 * card is drawn in its coloured, raised style when it is the selected type, when no type is
 * selected, or when the adapter was built locked; otherwise it is white and flat with coloured
 * text. setTypes supplies the names, setSelectedType moves the highlight, and a tap calls
 * ThemeTypeListener.onTypeClick.
 */
package com.privolor.feature.themes.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.livewallpaperpro.R;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ThemeTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The names are matched against the exact strings in the switch, so spelling and
     * capitalisation decide the icon and colours.
     */
    private List<String> types;
    private String selectedType = "";
    private Context context;
    private ThemeTypeListener listener;
    /**
     * When true, every card is drawn in its coloured style; only the three-argument constructor
     * can set it.
     */
    private boolean locked = false;

    public ThemeTypeAdapter(Context ctx, ThemeTypeListener listener, boolean locked){
        this.context = ctx;
        this.listener = listener;
        this.types = new ArrayList<>();
        selectedType = "";//init with live walpapers without type, as base color
        this.locked = locked;
    }

    /**
     * Leaves locked false, so the highlight follows setSelectedType.
     */
    public ThemeTypeAdapter(Context ctx, ThemeTypeListener listener){
        this.context = ctx;
        this.listener = listener;
        this.types = new ArrayList<>();
        selectedType = "";//init with live walpapers without type, as base color
    }

    /**
     * Returns -1 when the type is not in the list, as List.indexOf does.
     */
    public int indexOfType(String type){
        return types.indexOf(type);
    }

    public void setSelectedType(String type){
        // Null is stored as an empty string so the equals check during binding cannot throw.
        this.selectedType = type != null?type:"";
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThemeTypeViewHolder){
            ThemeTypeViewHolder ttHolder = (ThemeTypeViewHolder)holder;
            final String t = types.get(position);

            ttHolder.title.setText(t);

            // These defaults cover any name not matched below; "Video" keeps the default video
            // icon and sets only its colours.
            int iconId = R.drawable.ic_video;
            int backgroundColorResId = R.color.type_default_bg;
            int textColorResId = R.color.type_default_not_selected_textcolor;
            switch (t) {
                case "Parallax 2D":
                    iconId = R.drawable.ic_2dparallax;
                    backgroundColorResId = R.color.type_2d_parallax_bg;
                    textColorResId = R.color.type_2d_parallax_not_selected_textcolor;
                    break;
                case "Parallax 3D":
                    iconId = R.drawable.ic_3dparallax;
                    backgroundColorResId = R.color.type_3d_parallax_bg;
                    textColorResId = R.color.type_3d_parallax_not_selected_textcolor;
                    break;
                case "3D Interactive":
                    iconId = R.drawable.ic_3dinteractive;
                    backgroundColorResId = R.color.type_3d_interactive_bg;
                    textColorResId = R.color.type_3d_interactive_not_selected_textcolor;
                    break;
                case "Image":
                    iconId = R.drawable.ic_image;
                    backgroundColorResId = R.color.type_image_bg;
                    textColorResId = R.color.type_image_not_selected_textcolor;
                    break;
                case "Video":
                    backgroundColorResId = R.color.type_video_bg;
                    textColorResId = R.color.type_video_not_selected_textcolor;
                    break;
            }

            ttHolder.icon.setImageDrawable(context.getResources().getDrawable(iconId));

            // For example, with locked false and "Image" selected, the Image card is coloured and
            // raised while a "Video" card is white with video-coloured text.
            if (selectedType.equals(t) || locked || StringUtils.isEmpty(selectedType)){
                ttHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, backgroundColorResId));
                ttHolder.title.setTextColor(context.getResources().getColor(R.color.white));
                // Elevation is set only on Lollipop and later, so older devices skip this step.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttHolder.card.setElevation(4.0f);
                }
            } else {
                ttHolder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
                ttHolder.title.setTextColor(context.getResources().getColor(textColorResId));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ttHolder.card.setElevation(0.0f);
                }
            }

            // The listener is called without a null check, so it must be set before any card is
            // tapped.
            ttHolder.card.setOnClickListener(v -> listener.onTypeClick(t));
        }
    }

    @Override
    public ThemeTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_type_with_icon,
                parent, false);

        return new ThemeTypeViewHolder(row);
    }

    /**
     * Keeps the given list itself and redraws all cards.
     */
    public void setTypes(List<String> types){
        this.types = types;
        notifyDataSetChanged();
    }


    public static class ThemeTypeViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView icon;
        public CardView card;

        ThemeTypeViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.tag_title);
            icon = (ImageView) view.findViewById(R.id.tag_icon);
            card = (CardView) view.findViewById(R.id.card);
        }
    }


    public interface ThemeTypeListener{
        void onTypeClick(String type);
    }
}
