/*
 * Runs a six-chest daily reward picker. The constructor chooses one of three prize tables and
 * shuffles it in place, so each position holds a prize code: 1, 2 and 3 are 50, 100 and 200 gems,
 * 4 is a free wallpaper, and anything else is empty. Binding draws each chest from
 * `chestsRevealed`, `mFlippedCards` and `limitReached`. A tap, or a `requestChest` call that takes
 * effect on the next bind, goes to `claimReward`, which adds the prize to the totals and notifies
 * the listener while `playOpenAnimation` wobbles and opens the chest. When the animation ends the
 * position is recorded as flipped, and on the third flip the adapter reports the total through
 * `onChestsFinished`; `canTap` blocks new taps while an animation runs.
 */
package com.privolor.daily;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.privolor.data.AppAttrib;
import com.privolor.feature.config.DailyRewardDialogConfig;
import com.privolor.livewallpaperpro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RewardChestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Positions already opened, filled only when an open animation ends; its size decides when the
     * three-chest limit is reached.
     */
    private ArrayList<Integer> mFlippedCards = new ArrayList<>();
    /**
     * While false, every chest is drawn as a grey closed chest and no click handler is attached.
     */
    private boolean chestsRevealed = false;
    private Context context;
    private ChestListener listener;
    /**
     * Set once three chests are opened; from then on taps no longer open chests and, unless
     * `flagTwo` is on, the unopened chests are drawn grey.
     */
    private boolean limitReached = false;
    /**
     * Cleared at the start of an open animation and set again when it ends, so only one chest can
     * be opening at a time.
     */
    private boolean canTap = true;
    /**
     * Default table, the only one with both a 100-gem prize and a wallpaper; it is replaced by one
     * of the two tables below and then shuffled in place.
     */
    private int [] prizes = {1, 2, 0, 4, 0, 3};
    private int [] premiumPrizes = {1, 0, 0, 4, 0, 3};
    private int [] noAppPrizes = {1, 0, 2, 0, 0, 3};
    /**
     * Running gem total for this adapter, increased as soon as a chest is claimed rather than when
     * its animation ends.
     */
    private int gemsWon = 0;
    private boolean freeWallpaperWon = false;
    private AppAttrib app = null;
    /**
     * Animator sets of the most recent claim only, because each call to `playOpenAnimation`
     * replaces the list.
     */
    List<AnimatorSet> animators;
    /**
     * Position to open on its next bind, set by `requestChest`; -1 means none is pending.
     */
    private int pendingChest = -1;



    /**
     * Caches the chest image, prize label and wallpaper preview views of one chest card so binding
     * does not look them up again.
     */
    public static class ChestViewHolder extends RecyclerView.ViewHolder {
        ImageView chestImage;
        TextView prizeLabel;
        View wallpaperView;
        ImageView wallpaperPreview;

        ChestViewHolder(View itemView) {
            super(itemView);
            chestImage = itemView.findViewById(R.id.chest);
            wallpaperView = itemView.findViewById(R.id.wallpaperView);
            wallpaperPreview = itemView.findViewById(R.id.wallpaperPreview);


            prizeLabel = itemView.findViewById(R.id.prize);
        }
    }

    /**
     * The no-app check runs after the `flagOne` check, so a null app always gets the table without
     * a wallpaper prize, whatever the flag says.
     */
    RewardChestAdapter(Context context, ChestListener listener, boolean revealed, AppAttrib app){
        this.context = context;
        this.listener = listener;
        this.chestsRevealed = revealed;
        this.app = app;
        if(DailyRewardDialogConfig.fetch().flagOne){
            prizes = premiumPrizes;
        }
        if(app == null) {
            prizes = noAppPrizes;
        }
        // Shuffling once here keeps each position's prize fixed for the adapter's lifetime, so
        // rebinding shows the same prize in the same place.
        shuffle(prizes);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChestViewHolder vh = (ChestViewHolder) holder;
        // Before the reveal, chests are only drawn grey and get no click listener, so tapping them
        // does nothing.
        if(!chestsRevealed){
            vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestbw));
        }
        else{
            // Visibility is reset on every bind because recycled views may still show the
            // wallpaper or label left from another chest.
            vh.chestImage.setVisibility(View.VISIBLE);
            vh.wallpaperView.setVisibility(View.INVISIBLE);
            vh.prizeLabel.setVisibility(View.INVISIBLE);

            if(mFlippedCards.contains(position)){
                vh.prizeLabel.setVisibility(View.VISIBLE);
                // Maps the prize code to its picture and label: for example, code 2 gives the gem
                // chest with "100 GEMS", and codes 0 or any unknown value give the empty chest.
                switch(prizes[position]){
                    case 1:
                        vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestgems));
                        vh.prizeLabel.setText("50 GEMS");
                        break;
                    case 2:
                        vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestgems));
                        vh.prizeLabel.setText("100 GEMS");
                        break;
                    case 3:
                        vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestgems));
                        vh.prizeLabel.setText("200 GEMS");
                        break;
                    case 4:
                        //free wallpaper
                        Picasso.get().load(app.getPreviewImageUrl(context)).into(vh.wallpaperPreview);
                        vh.prizeLabel.setText("WALLPAPER");
                        vh.chestImage.setVisibility(View.INVISIBLE);
                        vh.wallpaperView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestempty));
                        vh.prizeLabel.setText("EMPTY");
                        break;
                }
            }
            else{
                // After the limit is reached, unopened chests turn grey unless `flagTwo` is on, in
                // which case they stay drawn as closed and can still be selected.
                if(limitReached && !DailyRewardDialogConfig.fetch().flagTwo){
                    vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestbw));
                }
                else{
                    vh.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestclosed));
                }
            }
            // The listener checks `canTap` when clicked, not when bound, so taps made during an
            // animation are ignored.
            vh.itemView.setOnClickListener(view -> {
                if(canTap){
                    if(!mFlippedCards.contains(position)){
                        if(!limitReached){
                            //flip it
                            claimReward(vh, position);
                        }
                        else{
                            // With `flagTwo` on, a tap after the limit does not open the chest; it
                            // only tells the listener which position was chosen.
                            if(DailyRewardDialogConfig.fetch().flagTwo){
                                if(listener != null) listener.onChestSelected(position);
                            }
                        }
                    }
                }
            });
            // The pending marker is cleared before claiming, so a later rebind of the same
            // position does not claim it again.
            if(pendingChest == position){
                pendingChest = -1;
                claimReward(vh, position);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_daily_reward_chest, parent, false);
        return new ChestViewHolder(card);
    }


    /**
     * Example: 150 gems plus a wallpaper gives "150[img src=ic_wp_gem_small/] \n+ 1 Free Wallpaper
     * (check gallery)", where the tag names the gem drawable by its resource entry name; with no
     * gems and no wallpaper the result is "Nothing".
     */
    private String buildRewardText() {
        String content;
        if (gemsWon > 0) {
            String imgName = context.getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);
            content = gemsWon + "[img src=" + imgName + "/]";
            if (freeWallpaperWon) {
                content += " \n+ 1 Free Wallpaper (check gallery)";
            }
        } else {
            if (freeWallpaperWon) {
                content = "" + "\n1 Free Wallpaper (check gallery)";
            } else {
                content = "" + "Nothing"; // fallback text
            }
        }
        return content;
    }

    /**
     * Listeners are removed before cancelling because cancelling an AnimatorSet also fires its end
     * callback, which would otherwise record a flip and re-enable taps.
     */
    void cancelAnimations(){
        if(animators != null){
            for(AnimatorSet set : animators){
                if(set != null && set.isRunning()){
                    set.removeAllListeners();
                    set.cancel();
                }
            }
        }
    }

    /**
     * Callbacks to the host: `onGemsWon`, `onEmpty` or `onWallpaperWon` fires once per claim, and
     * `onChestsFinished` fires after the third opened chest.
     */
    interface ChestListener{
        void onChestsFinished(int gems, String awardText);
        void onGemsWon(int gems);
        void onEmpty();
        void onWallpaperWon(AppAttrib app);
        void onChestSelected(int position);
    }

    /**
     * Fisher–Yates shuffle: each index from the end swaps with a random index at or below it, so
     * every order is equally likely.
     */
    private static void shuffle(int[] array) {
        Random random = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);

            // Swap the elements at indices i and j
            if (j != i) {
                // The XOR swap needs the `j != i` guard because XOR-swapping a slot with itself
                // would set it to zero.
                array[j] ^= array[i];
                array[i] ^= array[j];
                array[j] ^= array[i];
            }
        }
    }

    @Override
    public int getItemCount() {
        // The grid always has six chests, one for each entry in the prize tables.
        return 6;
    }

    /**
     * Lets outside code open a chest: the position is marked pending and rebound, and
     * `onBindViewHolder` then claims it with that position's holder.
     */
    void requestChest(int position) {
        pendingChest = position;
        notifyItemChanged(position);
    }

    /**
     * The reward is counted and reported to the listener right away, while the open animation is
     * still running.
     */
    private void claimReward(ChestViewHolder holder, int position){

        playOpenAnimation(holder, prizes[position], position);
        if(prizes[position] == 1){
            gemsWon += 50;
            if(listener != null) listener.onGemsWon(50);
        }
        else if(prizes[position] == 2){
            gemsWon += 100;
            if(listener != null) listener.onGemsWon(100);
        }
        else if(prizes[position] == 3){
            gemsWon += 200;
            if(listener != null) listener.onGemsWon(200);
        }
        else if(prizes[position] == 4){
            freeWallpaperWon = true;
            if(listener != null) listener.onWallpaperWon(app);
        }
        else{
            //empty
            if(listener != null) listener.onEmpty();
        }
    }

    /**
     * `prize` and `prizes[position]` hold the same code here, because `claimReward` passes
     * `prizes[position]`.
     */
    private void playOpenAnimation(ChestViewHolder holder, int prize, int position) {
        canTap = false;

        animators = new ArrayList<>();

        // The wallpaper preview starts loading before the wobble so the image can be ready when
        // the chest is swapped for it.
        if(prizes[position] == 4 && app != null){
            Picasso.get().load(app.getPreviewImageUrl(context)).into(holder.wallpaperPreview);
        }

        AnimatorSet initial = new AnimatorSet();
        animators.add(initial);
        // Wobble made of six 100 ms rotation steps between about -4 and 4 degrees, 600 ms in
        // total, ending level at 0.
        initial.playSequentially(ObjectAnimator.ofFloat(holder.chestImage, "rotation", 0f, 4f).setDuration(100),
                ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f, -4f).setDuration(100),
                ObjectAnimator.ofFloat(holder.chestImage, "rotation", -4f, 4f).setDuration(100),
                ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f, -4f).setDuration(100),
                ObjectAnimator.ofFloat(holder.chestImage, "rotation", -4f, 4f).setDuration(100),
                ObjectAnimator.ofFloat(holder.chestImage, "rotation", 4f, 0f).setDuration(100)
        );
        initial.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The squash animation targets the chest image, except for a wallpaper prize,
                // where the chest is hidden and the wallpaper view is squashed instead.
                View target = holder.chestImage;
                if(prize == 1 || prize == 2 || prize == 3){
                    holder.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestgems));

                }
                else if(prize == 4){
                    holder.chestImage.setVisibility(View.INVISIBLE);
                    target = holder.wallpaperView;
                    holder.wallpaperView.setVisibility(View.VISIBLE);
                }
                else{
                    holder.chestImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_chestempty));
                }

                AnimatorSet open = new AnimatorSet();
                animators.add(open);
                List<Animator> resets = new ArrayList<>();
                // Squashes the target to 80% height and restores it, 150 ms for each step.
                resets.add(ObjectAnimator.ofFloat(target, "scaleY", 0.8f).setDuration(150));
                resets.add(ObjectAnimator.ofFloat(target, "scaleY", 1f).setDuration(150));
                if(prize == 4){
                    // Has no explicit duration, so it runs for the animator default of 300 ms.
                    resets.add(ObjectAnimator.ofFloat(holder.chestImage, "scaleY", 1f)); //after opening
                }

                open.playSequentially(resets);
                open.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Example: on the third opened chest the size reaches 3, `limitReached` is
                        // set, and the listener gets the gem total with the text from
                        // `buildRewardText`.
                        mFlippedCards.add(position);
                        if(mFlippedCards.size() >= 3){
                            //finish
                            limitReached = true;

                            if(listener != null) listener.onChestsFinished(gemsWon, buildRewardText());
                        }
                        canTap = true;
                        // A full rebind redraws every chest, so after the limit the unopened
                        // chests switch to grey when `flagTwo` is off.
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                open.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Only the wobble is started here; the open set is created and started from the wobble's
        // end callback.
        initial.start();
    }
}
