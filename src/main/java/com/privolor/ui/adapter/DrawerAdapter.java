/*
 * Backs the navigation drawer list. Row 0 is a header with the signed-in user's avatar, name and
 * email, and each later row shows one DrawerItem from the array, so adapter positions are shifted
 * by one against the array. Two flags shape the output: signedIn switches the sign-in row between
 * sign-in and sign-out and decides whether the header shows user data, and myDataVisible shows or
 * hides the My Data row. Changing either flag through its method refreshes the list.
 */
package com.privolor.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.squareup.picasso.Picasso;
import com.privolor.feature.auth.AuthManager;
import com.privolor.livewallpaperpro.R;
import com.privolor.ui.DrawerItem;
import com.privolor.utils.StringUtils;

public class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes checked by onCreateViewHolder; getItemViewType returns typeHeader for
     * position 0 and typeItem for every other position.
     */
    int typeHeader = 0;
    int typeDivider = 1;
    int typeSection = 2;
    int typeItem = 3;
    int typeItemDivider = 4;

    private DrawerItem[] items;
    private LayoutInflater inflater;
    private Context context;
    private boolean myDataVisible;
    private boolean signedIn = false;

    public DrawerAdapter(Context context, DrawerItem[] drawerItems, boolean showMyData) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = drawerItems;
        myDataVisible = showMyData;
    }

    /**
     * One-way switch: it can make the My Data row visible but never hides it again, and it
     * refreshes only when the value changes from hidden to shown.
     */
    public void showMyData(boolean show) {
        if (!myDataVisible && show) {
            myDataVisible = true;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // One extra row holds the header, so five drawer items give six rows, at positions 0 to 5.
        return items.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return typeHeader;
        else
            return typeItem;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == typeHeader) {
            View view = inflater.inflate(R.layout.drawer_header, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == typeDivider) {
            View view = inflater.inflate(R.layout.drawer_list_divider, parent, false);
            TextView label = view.findViewById(R.id.textView);
            label.setTextColor(context.getResources().getColor(R.color.colorAccent));
            label.setText("");
            label.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            return new HeaderViewHolder(view);
        } else if (viewType == typeItemDivider) {
            View view = inflater.inflate(R.layout.item_drawer, parent, false);
            view.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            return new ItemViewHolder(view);
        } else if (viewType == typeSection) {
            View view = inflater.inflate(R.layout.drawer_list_divider, parent, false);
            TextView label = view.findViewById(R.id.textView);
            label.setTextColor(context.getResources().getColor(R.color.colorAccent));
            // The section label always takes its text from the itemEighth entry, whatever its
            // position in the list.
            label.setText(context.getString(DrawerItem.itemEighth.titleRes));
            label.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            return new HeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_drawer, parent, false);
            return new ItemViewHolder(view);
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder vh = (HeaderViewHolder) holder;
            AuthManager authManager = AuthManager.getInstance();
            FirebaseUser user = authManager.getCurrentUser();
            // The header is filled only when the adapter was told the user is signed in and the
            // auth manager also has a current user. If either is missing, the avatar, name and
            // email are cleared so that no earlier user stays on screen.
            if (signedIn && user != null) {
                // Loads the avatar URL with Picasso, shows img_avatar until the image arrives, and
                // crops the result to a circle.
                Picasso.get()
                        .load(authManager.getAvatarUrl(context, user))
                        .placeholder(R.drawable.img_avatar)
                        .transform(new jp.wasabeef.picasso.transformations.CropCircleTransformation())
                        .into(vh.avatar);

                // Name and email are hidden rather than left blank when the user has none, so the
                // header closes up around the missing line.
                if (StringUtils.isNotEmpty(user.getDisplayName())) {
                    vh.name.setText(user.getDisplayName());
                    vh.name.setVisibility(View.VISIBLE);
                } else {
                    vh.name.setVisibility(View.GONE);
                }
                if (StringUtils.isNotEmpty(user.getEmail())) {
                    vh.email.setText(user.getEmail());
                    vh.email.setVisibility(View.VISIBLE);
                } else {
                    vh.email.setVisibility(View.GONE);
                }
            } else {
                //unknown user icon
                vh.avatar.setImageDrawable(null);
                vh.email.setText(null);
                vh.name.setText(null);
            }

        } else {
            ItemViewHolder vh = (ItemViewHolder) holder;
            // position - 1 skips the header row, so position 3 reads items[2].
            String title = context.getString(items[position - 1].titleRes);
            vh.label.setText(title);
            // Text color and visibility are reset on each bind, because a recycled holder may
            // still carry the sign-in colors or the hidden state of an earlier row.
            vh.label.setTextColor(Color.BLACK);
            vh.icon.setImageResource(items[position - 1].iconRes);
            vh.itemView.setVisibility(View.VISIBLE);
            vh.label.setVisibility(View.VISIBLE);
            vh.icon.setVisibility(View.VISIBLE);
            //handling sign in
            if (title.equals(context.getString(R.string.sign_in))) {
                // When signed in, the row whose title is sign in is relabeled sign out, with black
                // text and a gray icon tint; otherwise it gets the blue sign-in styling.
                if (signedIn) {
                    vh.label.setText(context.getString(R.string.sign_out));
                    vh.label.setTextColor(ContextCompat.getColor(context, R.color.black));
                    vh.icon.setColorFilter(ContextCompat.getColor(context, R.color.nav_menu_gray));

                } else {
                    vh.label.setText(context.getString(R.string.sign_in));
                    vh.label.setTextColor(ContextCompat.getColor(context, R.color.sign_in_blue));
                    vh.icon.setColorFilter(ContextCompat.getColor(context, R.color.sign_in_blue));
                }
            }
            //handling My Data
            else if (title.equals(context.getString(R.string.my_data))) {
                // Hiding sets the whole row to GONE, so the hidden item takes no space in the
                // list.
                vh.itemView.setVisibility(myDataVisible ? View.VISIBLE : View.GONE);
                vh.label.setVisibility(myDataVisible ? View.VISIBLE : View.GONE);
                vh.icon.setVisibility(myDataVisible ? View.VISIBLE : View.GONE);
            }

        }
    }

    /**
     * Every call refreshes all rows, even when the value is unchanged, since both the header and
     * the sign-in row depend on it.
     */
    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        notifyDataSetChanged();

    }

    /**
     * The same holder class serves the header and both divider layouts. Only the header binding
     * reads these fields; findViewById returns null for any view a layout lacks.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView email;

        public HeaderViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            email = view.findViewById(R.id.email);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ImageView icon;

        public ItemViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.textView);
            // The font is loaded from assets each time a holder is created.
            label.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf"));
            icon = view.findViewById(R.id.drawerItemImage);
        }
    }

}
