/*
 * Lists the tutorial steps and later hints, each with a message resource, the id of the view to
 * point at, where the bubble sits relative to that view and an offset ratio along its edge.
 * FtueOverlayView compares ordinals with Finished_Ftue: steps up to it are shown once per overlay,
 * while later ones may repeat and clear the pending hint.
 */
package com.privolor.ftue;

import com.privolor.livewallpaperpro.R;

public enum Hint {
    //order sets the update of the steps
    InitialReward(0, 0, AttachDirection.Left, 0.f, 0.f),
    ClickOnCover(R.string.ftue_hint_message_click_cover, R.id.id_first_cover, AttachDirection.Right, 0.20f, 0.15f),
    ClickApply(R.string.ftue_hint_message_click_apply, R.id.apply_free, AttachDirection.Top, 0.15f, 0.f),
    ClickDailyReward_1(R.string.ftue_hint_message_click_daily_reward_1, R.id.imgGiftDailyReward, AttachDirection.Bottom, 0.5f, 0.10f),
    ClickDailyReward_2(R.string.ftue_hint_message_click_daily_reward_2, R.id.imgGiftDailyReward, AttachDirection.Bottom, 0.5f, 0.10f),
    ClickCustomLW(R.string.ftue_hint_message_click_customlw, R.id.custom_themes, AttachDirection.Top, 0.15f, 0.f),
    ClickAppInvite(R.string.ftue_hint_message_click_invite, R.id.gem_bar_invite_btn, AttachDirection.Bottom, 0.15f, 0.f),
    ClickTryKeyboard(R.string.ftue_hint_message_click_trykeyboard, R.id.containerTryKeyboard, AttachDirection.Top, AttachDirection.Left, 0.5f, 0.1f),
    Finished_Ftue(0, 0, AttachDirection.Left, 0.f, 0.f),
    ClickGemInventory(R.string.ftue_hint_message_click_gems, R.id.txtGemInventoryAmount, AttachDirection.Bottom, 0.15f, 0.1f),//Gem inventory
    ReceivedRewardGems(R.string.hint_text_reward_fyber, R.id.txtGemInventoryAmount, AttachDirection.Bottom, 0.15f, 0.1f),//Gem inventory from fyber
    DetailSlide(0, 0, AttachDirection.Top, 0.f, 0.f),

    ParallaxAddLayer(R.string.ftue_hint_message_parallax_add_layer, R.id.customParallaxImagesRecycler, AttachDirection.Top, 0.40f, 0.1f),
    /**
     * The last two arguments turn off dismissOnTouch and useClone, so this step is drawn without a
     * dim and onTouchEvent never consumes touches for it.
     */
    ParallaxMoveLayers(R.string.ftue_hint_message_parallax_move_layers, R.id.customParallaxPreviewLayout, AttachDirection.Bottom, 0.f, 0.f, true, false);

    public enum AttachDirection {
        Left,
        Top,
        Right,
        Bottom
    }

    /**
     * Enum constants are single shared instances, so these fields, and messageArg set through
     * withMessageArg, change the step for every user of it.
     */
    public int targetViewId;
    public int messageRes;
    public float offsetRatio;
    private int messageArg;
    private final AttachDirection direction;
    public boolean dismissOnTouch = true;
    public boolean useClone = true;
    public AttachDirection secondaryDirection;

    /**
     * Delegation chain: the five-argument form defaults dismissOnTouch to true, and the
     * six-argument form defaults useClone to true; this form then adds a secondary direction,
     * which only the Top case in FtueOverlayView reads.
     */
    Hint(int messageRes, int targetViewId, AttachDirection direction, AttachDirection secondaryDirection, float offset_ratio, float arrow_offset_ratio) {
        this(messageRes, targetViewId, direction, offset_ratio, arrow_offset_ratio, true);
        this.secondaryDirection = secondaryDirection;
    }

    Hint(int messageRes, int targetViewId, AttachDirection direction, float offset_ratio, float arrow_offset_ratio) {
        this(messageRes, targetViewId, direction, offset_ratio, arrow_offset_ratio, true);
    }

    Hint(int messageRes, int targetViewId, AttachDirection direction, float x_offset_ratio, float arrow_offset_ratio, boolean dismissOnTouch) {
        this(messageRes, targetViewId, direction, x_offset_ratio, arrow_offset_ratio, dismissOnTouch, true);
    }

    Hint(int messageRes, int targetViewId, AttachDirection direction, float x_offset_ratio, float arrow_offset_ratio, boolean dismissOnTouch, boolean useClone) {
        this.messageRes = messageRes;
        this.targetViewId = targetViewId;
        this.direction = direction;
        this.offsetRatio = x_offset_ratio;
        this.dismissOnTouch = dismissOnTouch;
        this.useClone = useClone;
    }

    /**
     * Returns the same constant for chaining; FtueOverlayView formats messageRes with this value.
     */
    public Hint withMessageArg(int messageArg) {
        this.messageArg = messageArg;
        return this;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public AttachDirection getDirection() {
        return direction;
    }

    public int getMessageArg() {
        return messageArg;
    }

    public int getTargetViewId() {
        return targetViewId;
    }
}
