/*
 * Asks whether to unlock by watching a video, taking its layout and message from feature flags
 * unless the arguments name an explicit layout or message string. Button clicks become
 * UnlockWithVideoViewModel results for the parent fragment: positive, negative (also sent by
 * close) and skip-ad. Each is followed by dismissal when the fragment is shown as a dialog. The
 * skip-ad button is hidden, and the content padding redone, when the arguments say the user lacks
 * enough gems.
 */
package com.privolor.feature.shop;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.feature.config.FeatureFlagsConfig;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.utils.DisplayUtils;

public class UnlockWithVideoDialog extends DialogFragment {

    private static final String ARG_SHORTNAME = "arg_shortname";
    private static final String ARG_HAS_ENOUGH_GEMS = "arg_has_enough_gems";
    private static final String ARG_LAYOUT_ID = "arg_layout_id";
    private static final String ARG_MESSAGE_ID = "arg_message_id";

    private UnlockWithVideoViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the default key, which keeps it separate from the "UnlockVideoUnavailable" keyed
        // instance of the same class that UnlockVideoUnavailableDialog uses under the same parent.
        viewModel = ViewModelProviders.of(getParentFragment()).get(UnlockWithVideoViewModel.class);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The compact flag takes priority over the fifth onboarding flag, which takes priority
        // over the default layout. A positive layout id from newInstanceWithLayout overrides all
        // three; the other factories leave it at -1.
        FeatureFlagsConfig flags = FeatureFlagsConfig.load();
        int layoutId;
        if (flags.compact) {
            layoutId = R.layout.dialog_unlock_with_video_split24;
        } else if (OnboardingSplitConfig.fetch().fifthFlag) {
            layoutId = R.layout.dialog_unlock_with_video_split9;
        } else {
            layoutId = R.layout.dialog_unlock_with_video;
        }

        int localLayoutId = getLayoutId();
        if (localLayoutId > 0) {
            layoutId = localLayoutId;
        }

        View dialog = inflater.inflate(layoutId, container);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        UiEvents.logFlurryEvent(UiEvents.dialogUnlockWithVideo);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
    }

    private void bindViews(View v) {
        FeatureFlagsConfig flags = FeatureFlagsConfig.load();

        TextView txtMessage = v.findViewById(R.id.txtMessage);
        TextView btnPositive = v.findViewById(R.id.btnPositive);
        TextView btnNegative = v.findViewById(R.id.btnNegative);
        ImageView btnClose = v.findViewById(R.id.btnClose);
        View btnSkipAd = v.findViewById(R.id.btnSkipAd);
        View content = v.findViewById(R.id.content);

        String shortname = readShortnameArgument();
        int messageId = getMessageId();

        // The message follows the same order as the layout. The formatted default with the short
        // name is replaced by the fifth-flag text, then by the compact text, then by a positive
        // message id. With both flags on, the compact text wins because its check runs last.
        String msg = String.format(getString(R.string.detail_unlock_message), shortname);
        if (OnboardingSplitConfig.fetch().fifthFlag) {
            msg = "Watch a video to unlock?";
        }

        if (flags.compact) {
            msg = "Watch an Ad to unlock?";
        }

        if (messageId > 0) {
            msg = getString(messageId);
        }

        txtMessage.setText(msg);

        // Each button is optional in the chosen layout, and each result is sent before the dialog
        // is dismissed.
        if (btnPositive != null) {
            btnPositive.setOnClickListener(view -> {
                viewModel.sendPositive();
                if (getShowsDialog()) dismiss();
            });
        }

        if (btnNegative != null) {
            btnNegative.setOnClickListener(view -> {
                viewModel.sendNegative();
                if (getShowsDialog()) dismiss();
            });
        }

        // Close reports BUTTON_NEGATIVE, so the parent receives the same result as from the
        // negative button.
        if (btnClose != null) {
            btnClose.setOnClickListener(view -> {
                viewModel.sendNegative();
                if (getShowsDialog()) dismiss();
            });
        }

        if (btnSkipAd != null) {

            // hasEnoughGems() is false unless newInstance or newInstanceWithLayout passed true, so
            // newInstanceForShortname always hides the skip-ad button. The padding becomes 67 dp
            // on both sides, 0 on top and 28 dp at the bottom, converted to pixels for the current
            // display.
            if (!hasEnoughGems()) {
                btnSkipAd.setVisibility(View.GONE);
                if (content != null) {
                    int padding = (int) DisplayUtils.dpToPx(67f, this.requireContext());
                    int paddingBottom = (int) DisplayUtils.dpToPx(28f, this.requireContext());
                    content.setPadding(padding, 0, padding, paddingBottom);
                }
            }

            // The listener is attached even when the button is GONE, but a GONE view takes no
            // clicks, so it fires only where the button stays visible.
            btnSkipAd.setOnClickListener(view -> {
                viewModel.sendSkipAd();
                if (getShowsDialog()) dismiss();
            });

        }
    }

    public static UnlockWithVideoDialog newInstance(String shortname, boolean hasEnoughGems) {

        Bundle args = new Bundle();
        args.putString(ARG_SHORTNAME, shortname);
        args.putBoolean(ARG_HAS_ENOUGH_GEMS, hasEnoughGems);

        UnlockWithVideoDialog fragment = new UnlockWithVideoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets only the short name, so the layout and message follow the flags and the gems flag reads
     * false.
     */
    public static UnlockWithVideoDialog newInstanceForShortname(String shortname) {
        Bundle args = new Bundle();
        args.putString(ARG_SHORTNAME, shortname);
        UnlockWithVideoDialog fragment = new UnlockWithVideoDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private String readShortnameArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) return "";
        return arguments.getString(ARG_SHORTNAME, "");
    }

    private boolean hasEnoughGems() {
        Bundle arguments = getArguments();
        if (arguments == null) return false;
        return arguments.getBoolean(ARG_HAS_ENOUGH_GEMS, false);
    }

    /**
     * -1 marks an absent id, and the callers accept only values above zero.
     */
    private int getLayoutId() {
        Bundle arguments = getArguments();
        if (arguments == null) return -1;
        return arguments.getInt(ARG_LAYOUT_ID, -1);
    }

    private int getMessageId() {
        Bundle arguments = getArguments();
        if (arguments == null) return -1;
        return arguments.getInt(ARG_MESSAGE_ID, -1);
    }

    /**
     * Sets no short name, so the default message would be formatted with ""; a positive messageId
     * replaces that message.
     */
    public static UnlockWithVideoDialog newInstanceWithLayout(@LayoutRes int layoutId, @StringRes int messageId, boolean hasEnoughGems) {
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putInt(ARG_MESSAGE_ID, messageId);
        args.putBoolean(ARG_HAS_ENOUGH_GEMS, hasEnoughGems);

        UnlockWithVideoDialog fragment = new UnlockWithVideoDialog();
        fragment.setArguments(args);
        return fragment;
    }
}
