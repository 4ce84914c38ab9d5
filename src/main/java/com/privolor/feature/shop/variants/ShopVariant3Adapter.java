/*
 * Builds a fixed five-row list of free-reward offers for a RecyclerView and passes each row tap to
 * the StoreActionListener as that row's StoreAction. The constructor reads two flags from
 * RewardPrefs and CallerSettings and then fills the rows. onBindViewHolder uses those flags to
 * cover the daily-reward and call-screen rows with a claimed overlay. refreshState re-reads both
 * flags and rebinds only those two rows, so it depends on where initItems puts them.
 */
package com.privolor.feature.shop.variants;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.caller.CallerSettings;
import com.privolor.daily.RewardPrefs;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;

public class ShopVariant3Adapter extends RecyclerView.Adapter<ShopVariant3Adapter.ShopVariant3ViewHolder> {

    /**
     * Kept after construction so refreshState can read the flags again.
     */
    private Context context;
    private StoreActionListener listener;
    private boolean premium;
    private boolean callScreenDisabled;
    private List<ShopItem> items;

    ShopVariant3Adapter(Context context, StoreActionListener actionListener) {
        this.context = context;
        this.listener = actionListener;
        // Holds the result of isNeverClaimed(); when it is false, the DAILY_REWARD row is drawn as
        // claimed.
        premium = RewardPrefs.getInstance(context).isNeverClaimed();
        // Inverted value: true while rewarded call stats are not unlocked, so the
        // ENABLE_CALL_SCREEN row shows as claimed only once they are unlocked.
        callScreenDisabled = !CallerSettings.isRewardedCallStatsUnlocked(context);
        initItems();
    }

    /**
     * Row order matters: refreshState addresses DAILY_REWARD as position 1 and ENABLE_CALL_SCREEN
     * as position 3, so inserting or reordering rows means updating those indexes too.
     */
    private void initItems() {
        items = new ArrayList<>();
        items.add(new ShopItem(
                "30 Gems",
                "Watch video ad",
                "Watch",
                StoreAction.WATCH_VIDEO));
        items.add(new ShopItem(
                "Daily Reward",
                "Open the chests everyday",
                "Get",
                StoreAction.DAILY_REWARD));
        items.add(new ShopItem(
                "FREE  Premium",
                "Share with 5 friends",
                "Share",
                StoreAction.SHARE_WITH_FRIENDS));
        items.add(new ShopItem(
                "More Free Gems",
                "Enable Call Screen and Call Stats",
                "Enable",
                StoreAction.ENABLE_CALL_SCREEN));
        items.add(new ShopItem(
                "Voucher Codes",
                "Follow us on Instagram",
                "Follow",
                StoreAction.FOLLOW_INSTAGRAM));
    }

    @Override
    public void onBindViewHolder(ShopVariant3ViewHolder holder, int position) {
        ShopItem item = items.get(position);

        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        holder.ctaView.setText(item.ctaText);

        // Each bind sets a new listener that captures this position's item, so a recycled holder
        // never fires the action of a row it showed before. Taps are dropped when no listener was
        // given.
        holder.contentView.setOnClickListener((view) -> {
            if (listener != null) {
                listener.onStoreAction(item.action);
            }
        });

        // Example: with isNeverClaimed() false, position 1 matches the first clause and shows the
        // overlay. Positions 0, 2 and 4 can never match and always take the else branch.
        if ((item.action == StoreAction.DAILY_REWARD && !premium) || (item.action == StoreAction.ENABLE_CALL_SCREEN && !callScreenDisabled)) {
            holder.claimedOverlay.setVisibility(View.VISIBLE);
            holder.claimedText.setVisibility(View.VISIBLE);
            holder.ctaView.setVisibility(View.GONE);
        } else {
            holder.claimedOverlay.setVisibility(View.GONE);
            holder.claimedText.setVisibility(View.GONE);
            holder.ctaView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ShopVariant3ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_shop_variant3_item, parent, false);
        return new ShopVariant3ViewHolder(view);
    }

    /**
     * Notifying only positions 1 and 3 rebinds the two flag-dependent rows and leaves the others
     * untouched.
     */
    void refreshState() {
        premium = RewardPrefs.getInstance(context).isNeverClaimed();
        callScreenDisabled = !CallerSettings.isRewardedCallStatsUnlocked(context);
        notifyItemChanged(1);
        notifyItemChanged(3);
    }

    class ShopVariant3ViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView ctaView;
        TextView claimedText;
        View claimedOverlay;
        View contentView;

        ShopVariant3ViewHolder(View view) {
            super(view);

            this.titleView = view.findViewById(R.id.title);
            this.descriptionView = view.findViewById(R.id.description);
            this.ctaView = view.findViewById(R.id.cta);
            this.contentView = view.findViewById(R.id.content);
            this.claimedOverlay = view.findViewById(R.id.claimedOverlay);
            this.claimedText = view.findViewById(R.id.claimedTxt);
        }
    }

    /**
     * Row data set once in the constructor; action is the value a tap forwards.
     */
    class ShopItem {

        private String title;
        private String description;
        private String ctaText;
        private StoreAction action;

        public ShopItem(String title, String description,
                        String ctaText, StoreAction action) {
            this.title = title;
            this.description = description;
            this.ctaText = ctaText;
            this.action = action;
        }
    }


}
