/*
 * Static helpers that build and show the app's dialogs, open store pages, URLs and in-app screens,
 * and keep a few values in a private preferences file. Most dialog helpers funnel into the
 * ten-argument showAlert. It inflates a layout, wires its buttons and returns the inflated view,
 * so callers can restyle it after the dialog is shown; the gem dialogs use this to colour the
 * price inside the message. Screen changes are not performed here. They are posted as
 * NavigationRequest, Screen or action events on the shared bus, so a subscriber elsewhere must act
 * on them. The short name and the last screen share the "saved_params" preferences file and are
 * read back by matching getters.
 */
package com.privolor.ui;

import com.squareup.otto.Bus;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.FacebookInterstitialId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.ThemeFolderManager;
import com.privolor.app.WallpaperStore;
import com.privolor.daily.RewardParentDialog;
import com.privolor.data.App;
import com.privolor.data.AppAttrib;
import com.privolor.data.LiveWallpaper;
import com.privolor.feature.Config;
import com.privolor.feature.auth.AuthManager;
import com.privolor.feature.config.OnboardingSplitConfig;
import com.privolor.feature.config.ScreenFlagConfig;
import com.privolor.feature.rating.RateUsDialog;
import com.privolor.feature.shop.ShopRevampedFragment;
import com.privolor.helper.EventLogger;
import com.privolor.helper.FlurryHelper;
import com.privolor.helper.UiEvents;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.ActionCallback;
import com.privolor.navigation.ArgsBuilder;
import com.privolor.navigation.Screen;
import com.privolor.prefs.WallpaperPrefs;
import com.privolor.receiver.ApkStatusListener;
import com.privolor.logging.CrashReporter;
import com.privolor.service.WaveLiveWallpaper;
import com.privolor.statistics.UserActions;
import com.privolor.ui.activity.BaseActivity;
import com.privolor.ui.activity.MainActivity;
import com.privolor.ui.fragment.BaseDetailFragment;
import com.privolor.ui.view.TextViewWithImages;
import com.privolor.utils.BusUtils;
import com.privolor.utils.FinishCallback;
import com.privolor.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields of its own; the state it touches is the "saved_params" preferences file, the
 * wallpaper preferences and the MainShop Screen constant changed by openMainShop.
 */
public class ThemeActions {


    /**
     * Builds the web listing address from this app's own package name; the Uri round trip gives
     * back the same text.
     */
    public static String getPlayStoreUrl(Context context) {
        return Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()).toString();
    }

    public static void openFacebookPage(Context context) {
        String fbProfile = context.getResources().getString(R.string.pageFacebook);
        try {
            // Checks whether the named package is installed and enabled; if so, the app-specific
            // page URI is opened and the method returns. A missing package throws
            // NameNotFoundException, which is swallowed, so control falls through to opening the
            // plain web page address in any viewer.
            if (context.getApplicationContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).applicationInfo.enabled) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.pageFacebookApp))));
                return;
            }
        } catch (PackageManager.NameNotFoundException e) { //if fb is not installed
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(fbProfile));
        context.startActivity(intent);
    }

    /**
     * Shortest form: every text is null, so the core showAlert takes its self-contained path,
     * where only btnPositive is wired to close the dialog and then run action.
     */
    public static View showAlert(final Context context, final int layoutResourceId, final ActionCallback action) {
        return showAlert(context, layoutResourceId, null, 0, null, null, action, (String)null);
    }

    /**
     * Reads the value written by saveShortName and returns null when nothing was saved.
     */
    public static String getSavedShortName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("saved_params", Context.MODE_PRIVATE);
        return prefs.getString("shortName", null);
    }

    /**
     * Uses the generic material layout, which must contain the txtTitle, txtMessage and
     * btnPositive views that the full path looks up.
     */
    public static View showAlert(final Context context, final String title,
                          final int titleColor, final String message, final String btnTextPositive,
                          final ActionCallback actionPositive, final String btnTextNegative) {
        return showAlert(context, R.layout.material_alert_generic, title, titleColor, message, btnTextPositive, actionPositive, btnTextNegative);
    }

    public static View showAlert(final Context context, final int layoutResourceId,
                          final String title,
                          final int titleColor, final String message, final String btnTextPositive,
                          final ActionCallback actionPositive, final String btnTextNegative) {
        // Defaults to no dismiss action and a cancelable dialog.
        return showAlert(context, layoutResourceId, title, titleColor, message, btnTextPositive, actionPositive, btnTextNegative, null, true);
    }

    /**
     * Core dialog builder. When title, message and positive text are all null, the layout is
     * treated as self-contained and only btnPositive gets a handler. Otherwise the texts are
     * filled in and the negative button stays visible only if it has text. Buttons cancel the
     * dialog, and cancel leads to dismiss, so onDismissAction runs for button presses, btnClose,
     * back and outside taps alike.
     */
    public static View showAlert(final Context context, final int layoutResourceId,
                          final String title,
                          final int titleColor, final String message, final String btnTextPositive,
                          final ActionCallback actionPositive, final String btnTextNegative,
                          final Runnable onDismissAction, final boolean cancelable) {
        final AlertDialog dialog;
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        // With a null parent the layout root's own width and height attributes are not applied;
        // setView then places the view in the dialog's content area.
        View promptsView = inflater.inflate(layoutResourceId, null);
        builder.setView(promptsView);

        dialog = builder.create();

        // Only the two split9 layouts get a transparent window background, and only while this
        // onboarding flag is on, so the layout's own shape is what shows. getWindow can return
        // null, hence the check.
        if (OnboardingSplitConfig.fetch().fifthFlag) {
            if ((layoutResourceId == R.layout.purchase_dialog_split9 || layoutResourceId == R.layout.not_enough_gems_dialog_split9)
                    && dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        // All three null selects the self-contained path: nothing is written into the view, so any
        // text must come from the layout itself.
        if (title == null && message == null && btnTextPositive == null) {
            TextView btnPositive = promptsView.findViewById(R.id.btnPositive);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (actionPositive != null)
                        actionPositive.callback();
                }

            });
        } else {
            final TextView txtTitle = promptsView.findViewById(R.id.txtTitle);
            if (title != null) {
                txtTitle.setText(title);
                // titleColor is a colour resource id, not a colour value; zero or below keeps the
                // layout's colour. It is ignored when title is null.
                if (titleColor > 0)
                    txtTitle.setTextColor(ContextCompat.getColor(context, titleColor));
            }
            TextView txtMessage = promptsView.findViewById(R.id.txtMessage);
            // A null message hides the view instead of showing empty text.
            if (message == null) {
                txtMessage.setVisibility(View.GONE);
            } else {
                txtMessage.setText(message);
            }
            TextView btnNegative = promptsView.findViewById(R.id.btnNegative);
            // The negative button only closes the dialog and has no callback of its own;
            // onDismissAction is the hook that also sees this close. Layouts without a btnNegative
            // view are allowed when the negative text is null.
            if (btnTextNegative != null) {
                btnNegative.setText(btnTextNegative);
                // The font is loaded from assets on each call; createFromAsset throws if the file
                // is not found under fonts/.
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                btnNegative.setTypeface(font);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            } else if(btnNegative!=null){
                btnNegative.setVisibility(View.GONE);
            }


            TextView btnPositive = promptsView.findViewById(R.id.btnPositive);
            // btnTextPositive may be null here when only a title or message was given, which
            // leaves the button blank.
            btnPositive.setText(btnTextPositive);
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
            btnPositive.setTypeface(font);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (actionPositive != null)
                        actionPositive.callback();
                }

            });
        }

        // Set after the content is wired and before show; it fires for every way the dialog
        // closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (onDismissAction != null)
                    onDismissAction.run();
            }
        });

        // An exception from show is sent to the crash reporter and not rethrown, and callers still
        // receive the view.
        try {
            dialog.show();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // btnClose is optional; when the layout has it, it closes the dialog without calling
        // actionPositive.
        View btnClose = promptsView.findViewById(R.id.btnClose);
        if (btnClose!=null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }

        // Returned so callers can reach views such as txtMessage or txtPrice after the texts above
        // were set.
        return promptsView;
    }

    /**
     * Shows dialog_generic_info with the caller's listeners. None of the buttons closes the dialog
     * by itself: each listener receives the dialog with which set to 0 and must dismiss it if that
     * is wanted. The close icon and the negative button share clickListenerNegative.
     */
    public static void showConfirmDialog(Context context, String title, String message, String buttonPositiveTitle, DialogInterface.OnClickListener clickListener,
                         String buttonNegativeTitle, DialogInterface.OnClickListener clickListenerNegative){
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View promptsView = inflater.inflate(R.layout.dialog_generic_info, null);
        builder.setView(promptsView);

        // show runs before the views are filled; the same inflated view instance is changed
        // afterwards, so the texts still appear.
        final AlertDialog dialog = builder.show();
        TextView txtTitle = promptsView.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        // When StringUtils reports the title empty, the title view is hidden.
        if(StringUtils.isEmpty(title)){
            txtTitle.setVisibility(View.GONE);
        }
        TextView txtMessage = promptsView.findViewById(R.id.txtMessage);
        txtMessage.setText(message);
        View btnClose = promptsView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            if (clickListenerNegative!=null) clickListenerNegative.onClick(dialog, 0);
        });
        TextView btnNegative = promptsView.findViewById(R.id.btnNegative);
        btnNegative.setText(buttonNegativeTitle);
        btnNegative.setOnClickListener(v -> {
            if (clickListenerNegative!=null) clickListenerNegative.onClick(dialog, 0);
        });
        // With no negative text, the close icon is made visible in place of the negative button,
        // so the dialog still has a way out.
        if(StringUtils.isEmpty(buttonNegativeTitle)){
            btnClose.setVisibility(View.VISIBLE);
            btnNegative.setVisibility(View.GONE);
        }
        TextView btnPositive = promptsView.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonPositiveTitle);
        btnPositive.setOnClickListener(v -> {
            if (clickListener!=null) clickListener.onClick(dialog, 0);
        });
    }

    /**
     * Uses the stock AlertDialog buttons, which dismiss the dialog after their listener runs; an
     * empty button title leaves that button out.
     */
    public static void showThreeButtonDialog(Context context, String title, String message, String buttonPositiveTitle, DialogInterface.OnClickListener clickListener,
                         String buttonNegativeTitle, DialogInterface.OnClickListener clickListenerNegative,
                         String buttonNeutralTitle, DialogInterface.OnClickListener clickListenerNeutral){
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(buttonPositiveTitle, clickListener);
        dialog.setNegativeButton(buttonNegativeTitle, clickListenerNegative);
        dialog.setNeutralButton(buttonNeutralTitle, clickListenerNeutral);
        dialog.show();
    }

    public static void openRateInStore(String packageName, Context context) {
        openRateInStore(packageName, context, 0);
    }

    /**
     * Logs the rating event under packageName, then opens the market scheme for this app's own
     * package, not for packageName. The extra flags open the store in a separate document task
     * that keeps no history entry. If no app handles market:, the web listing is opened with only
     * the caller's flags.
     */
    public static void openRateInStore(String packageName, Context context, int flags) {
        AnalyticsEvent.logWithActionAndLabel(packageName, "RATE_US", "YES");
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);

        myAppLinkToMarket.addFlags(flags
                | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(myAppLinkToMarket);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
            intent.addFlags(flags);
            context.startActivity(intent);
        }
    }

    public static void openKeyboardThemeInStore(Context context, String themeName, BaseDetailFragment.DetailSource source) {
        // The referrer value is URL-encoded: %3D is '=' and %26 is '&', so the store receives
        // utm_source and utm_medium pairs. source is appended through its toString.
        Uri uri = Uri.parse("market://details?id=com.privolor.keyboard.theme." + themeName + "&referrer=utm_source%3D" + context.getPackageName() + "%26utm_medium%3D" + source);

        // With the ad flag on, opening is delegated to openStoreWithInterstitial with ads allowed,
        // and its result is ignored. Otherwise the page opens at once in a new task.
        if (Config.THEME_OF_DAY_OPEN_WITH_AD.isEnabled()) {
            openStoreWithInterstitial(context, FacebookInterstitialId.getDefault(), "navigation", themeName, "theme_of_day", uri, true);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // Returns true when an interstitial took over opening the store page
    public static boolean openStoreWithInterstitial(Context context, FacebookInterstitialId interstitialId, String logCategory, String logLabel, String logValue, Uri uri, boolean showAds) {
        // Cleared once the ad manager has taken over. It stays true when ads are off or not ready,
        // and then the method opens the page itself below.
        boolean shouldOpenStoreItem = true;
        if (showAds && AdManager.getInstance().isInterstitialReady(context, interstitialId)) {
            try {
                Runnable openStoreActionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                };
                // With simultaneous launch enabled and the Facebook ad ready, the store page opens
                // first and the ad is shown with no follow-up action. Otherwise the runnable is
                // passed to showInterstitial as its follow-up action.
                if (Config.INTERSTITIAL_SIMULTANEOUS_LAUNCH.isEnabled() && AdManager.getInstance().isFacebookReady(interstitialId)) {
                    openStoreActionRunnable.run();
                    AdManager.getInstance().showInterstitial(false, context, interstitialId, logLabel, logValue, null);
                } else {
                    AdManager.getInstance().showInterstitial(false, context, interstitialId, logLabel, logValue, openStoreActionRunnable);
                }
                shouldOpenStoreItem = false;
            } catch (Exception e) {
                // If building or showing the ad throws, the error is reported and false is
                // returned without opening the store page.
                CrashReporter.logException(e);
                return false;
            }
        }
        // Reached when ads were skipped or not ready. A null uri opens nothing and skips the debug
        // log, and the method returns false either way.
        if (shouldOpenStoreItem) {
            if (uri != null) {
                CrashReporter.log(Log.DEBUG, logCategory, "get_free.click.show.theme");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
        return !shouldOpenStoreItem;
    }

    /**
     * Same intent as the store helpers but with no logging and no ad; a null uri is ignored.
     */
    public static void openUri(Context context, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks for confirmation. The positive button deletes the theme's files, removes it from the
     * wallpaper store, and then repairs the wallpaper preferences if the deleted theme was a
     * selected wallpaper. Cancel only closes the dialog.
     */
    public static void confirmDeleteTheme(final Context context, App app) {
        final App finalApp = app;
        showAlert(context, R.layout.material_alert_delete_theme, context.getString(R.string.delete_this_wallpaper_question), 0, null, context.getString(R.string.delete_dict), new ActionCallback() {
            @Override public void callback() {
                ThemeFolderManager.getInstance().deleteTheme(context, finalApp);
                WallpaperStore.getInstance(context).removeWallpaper(finalApp, "deleted theme ");

                boolean isMainWallpaper = WallpaperPrefs.isMainWallpaper(context, finalApp.shortName);
                boolean isSecondaryWallpaper = WallpaperPrefs.isAlternateWallpaper(context, finalApp.shortName);
                boolean isThirdWallpaper = WallpaperPrefs.isThirdWallpaper(context, finalApp.shortName);

                // Only the main flag selects the main path key; a match as alternate or as third
                // uses the alternate key. Example: a theme that is only third is cleared under
                // wallpaper_disk_path_alternate.
                if (isMainWallpaper || isSecondaryWallpaper || isThirdWallpaper) {
                    final String wallpaperDiskPath = isMainWallpaper ? "wallpaper_disk_path" : "wallpaper_disk_path_alternate";
                    // The first installed wallpaper, if any, is the replacement candidate.
                    LiveWallpaper wallpaper = InstalledWallpaperRepository.getInstance().getFirstWallpaper();
                    if (wallpaper == null) {
                        clearWallpaper(context, wallpaperDiskPath);
                    } else {
                        boolean clearWallpaper = true;
                        // Replacement needs the deleted theme to be main or alternate and the
                        // candidate to be a non-Unity type. A third-only match or a Unity
                        // candidate falls through to clearing. Example: deleting the main theme
                        // when the first installed wallpaper is a Unity one clears
                        // wallpaper_disk_path and resets the system wallpaper.
                        boolean wallpaperIsSet = isMainWallpaper || (isSecondaryWallpaper);
                        boolean isNotUnity = !wallpaper.isTypeUnity();
                        if (wallpaperIsSet && isNotUnity) {
                            // The candidate's path and short name are written before
                            // applyWallpaper, which is given the same key.
                            WallpaperPrefs.putString(context, wallpaperDiskPath, wallpaper.getPath());
                            WallpaperPrefs.putString(context, "wallpaper_shortname", wallpaper.shortName);
                            WaveLiveWallpaper.applyWallpaper(context, wallpaperDiskPath);
                            clearWallpaper = false;
                        }
                        if (clearWallpaper) {
                            clearWallpaper(context, wallpaperDiskPath);
                        }
                    }
                }

                // Posts a PackageAddedEvent on the bus after the removal, so subscribers to that
                // event are notified.
                BusUtils.getBus().post(new ApkStatusListener.PackageAddedEvent());
                if (finalApp instanceof LiveWallpaper) {
                    LiveWallpaper wallpaper = (LiveWallpaper) finalApp;
                    // Only custom wallpapers get the deletion event, tagged with their lower-cased
                    // custom type name.
                    if (wallpaper.isCustom())
                        EventLogger.logCtDeleted(wallpaper.getCustomType().name().toLowerCase(), wallpaper.shortName);
                }
                // Starts a wallpaper upload with false after all the local changes above.
                AuthManager.getInstance().uploadWallpapers(false);
            }
        }, context.getString(R.string.cancel));
    }

    /**
     * With the bottom sheet enabled, the detail info dialog is used instead. It shows the cost
     * when gemsCost is positive; Unlock dismisses and then runs onYesClickAction, and the close
     * icon only dismisses. shortname and onNoClickAction are passed on only to the other dialog.
     */
    public static void showUnlockWithGemsDialog(final Context context, String shortname, int gemsCost, final Runnable onYesClickAction, final Runnable onNoClickAction, boolean isGreatBottomSheetEnabled) {
        if (isGreatBottomSheetEnabled) {
            showDetailInfoDialog(context, gemsCost, R.drawable.ic_unlockwithgems, "Unlock with gems?", "Unlock", (dialog, i) -> {
                if (dialog != null)
                    dialog.dismiss();
                onYesClickAction.run();
            }, null, (dialog, i) -> {
                if (dialog != null)
                    dialog.dismiss();
            });
        } else {
            showUnlockWithGemsDialog(context, shortname, gemsCost, onYesClickAction, onNoClickAction);
        }
    }

    /**
     * Builds the message as the confirmation text, a space, the cost and an [img src=name/] tag
     * naming the gem drawable. showAlert shows it, and the cost's digits are then coloured in the
     * returned view. Example: cost 25 gives "<text> 25[img src=ic_wp_gem_small/]?".
     */
    public static void showUnlockWithGemsDialog(final Context context, String shortname, int gemsCost, final Runnable onYesClickAction, final Runnable onNoClickAction) {
        String confirmationMsg = context.getString(R.string.shop_purchase_message, shortname);
        String purchaseTitle = context.getString(R.string.shop_purchase_title);
        String yesText = context.getString(R.string.yes);
        int layoutResourceId = R.layout.purchase_dialog;


        // Under the same flag that makes showAlert give split9 layouts a transparent background,
        // the texts and the layout all switch to the split9 unlock variant.
        if (OnboardingSplitConfig.fetch().fifthFlag) {
            confirmationMsg = context.getString(R.string.shop_purchase_unlock_message);
            purchaseTitle = context.getString(R.string.shop_purchase_apply_title);
            yesText = context.getString(R.string.unlock);
            layoutResourceId = R.layout.purchase_dialog_split9;
        }

        String drawableName = context.getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);
        String strGems = String.valueOf(gemsCost);
        String message = confirmationMsg +" " + strGems + "[img src=" + drawableName + "/]" + "?";
        View view = showAlert(context, layoutResourceId, purchaseTitle, 0, message, yesText, new ActionCallback() {
            @Override public void callback() {
                onYesClickAction.run();
            }
        }, context.getString(R.string.no));

        TextView txtMessage = view.findViewById(R.id.txtMessage);

        // Colours the first occurrence of the cost's digits; the prefix text is not skipped when
        // searching.
        int spanStart = message.indexOf(strGems);
        int spanLength = strGems.length();

        // The cast requires the message view to hold its text as a Spannable. The span is set on
        // that live text, so no further setText is needed.
        Spannable spannableMessage = (Spannable) txtMessage.getText();

        // let's paint the text
        spannableMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#FE4A6E")), spanStart, spanStart+spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Logs the dialog only on this path; the bottom sheet path above does not log it.
        UiEvents.logFlurryEvent(UiEvents.dialogUnlockWithGems);
    }

    /**
     * Uses the same message and colouring scheme as the unlock dialog, without the question mark,
     * and always uses the split9 not-enough layout. The positive button closes the dialog, then
     * runs onYesClickAction.
     */
    public static void showNotEnoughGemsDialog(final Context context, int gemsCost, Runnable onYesClickAction) {
        String confirmationMsg = context.getString(R.string.shop_you_need_gems_message);
        String purchaseTitle = context.getString(R.string.shop_purchase_title);
        String yesText = "BUY GEMS";

        String drawableName = context.getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);
        String strGems = String.valueOf(gemsCost);
        String message = confirmationMsg +" " + strGems + "[img src=" + drawableName + "/]";
        View view = showAlert(context, R.layout.not_enough_gems_dialog_split9, purchaseTitle, 0, message, yesText, new ActionCallback() {
            @Override public void callback() {
                onYesClickAction.run();
            }
        }, context.getString(R.string.no));

        TextView txtMessage = view.findViewById(R.id.txtMessage);

        int spanStart = message.indexOf(strGems);
        int spanLength = strGems.length();

        Spannable spannableMessage = (Spannable) txtMessage.getText();

        // let's paint the text
        spannableMessage.setSpan(new ForegroundColorSpan(Color.parseColor("#FE4A6E")), spanStart, spanStart+spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Empties the given path key and the shared short name, resets the live wallpaper, then clears
     * the system wallpaper. An IOException from clearing is ignored, so the preferences stay reset
     * even if the system wallpaper was not cleared.
     */
    private static void clearWallpaper(Context context, String wallpaperPathKey) {
        WallpaperPrefs.putString(context, wallpaperPathKey, "");
        WallpaperPrefs.putString(context, "wallpaper_shortname", "");
        WaveLiveWallpaper.resetWallpaper(context);
        //reset system wallpaper
        try {
            WallpaperManager.getInstance(context).clear();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so
     * getSavedShortName sees the value immediately.
     */
    public static void saveShortName(Context context, String shortname) {
        context.getSharedPreferences("saved_params", Context.MODE_PRIVATE).edit().putString("shortName", shortname).apply();
    }

    /**
     * Screen is an enum, so the callback is stored on the shared MainShop constant itself and
     * stays there until set again; the constant is then posted on the bus.
     */
    public static void openMainShop(FinishCallback<Boolean> callback) {
        Bus bus = BusUtils.getBus();
        Screen screen = Screen.MainShop;
        screen.setCallback(callback);
        bus.post(screen);
    }

    /**
     * A missing key returns the empty default, and valueOf throws for an empty or unknown name, so
     * both cases yield null.
     */
    public static Screen getSavedScreen(Context context) {
        try {
            return Screen.valueOf(context.getSharedPreferences("saved_params", Context.MODE_PRIVATE).getString("screen", ""));
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveScreen(Context context, Screen screen) {
        // Writing null for a null screen removes the key, which getSavedScreen then reads as null.
        context.getSharedPreferences("saved_params", Context.MODE_PRIVATE).edit().putString("screen", (screen != null) ? screen.name() : null).apply();
    }

    /**
     * The positive callback is empty, so OK only closes the dialog, and the null negative text
     * hides btnNegative. The price view is filled after show through the returned view.
     */
    public static void showPurchaseSuccessDialog(Context context, int gemsCost) {
        View view = showAlert(context, R.layout.purchase_dialog_success, context.getString(R.string.shop_purchase_title), 0,
                context.getString(R.string.shop_purchase_confirmation_message), context.getString(R.string.ok),
                new ActionCallback() {
            @Override public void callback() {
            }
        }, null);
        TextView txtPrice = view.findViewById(R.id.txtPrice);
        txtPrice.setText(String.valueOf(gemsCost));
    }

    public static void openPlayStorePage(Context context) {
        openUrl(context, getPlayStoreUrl(context));
    }

    /**
     * Not cancelable: only OK closes it.
     */
    public static void showNoInternetDialog(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.materialDialog);
        builder.setMessage(context.getString(R.string.noInternet));
        builder.setTitle(context.getString(R.string.warn_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Every text is null, so showAlert takes its self-contained path, and the empty callback
     * leaves btnPositive only closing the dialog.
     */
    public static void showVideoNotAvailableDialog(Context context) {
        showAlert(context, R.layout.dialog_video_not_available, new ActionCallback() {
            @Override public void callback() {
            }
        });
    }

    /**
     * Forwards to openShop with the not-enough-gems alert turned on.
     */
    public static void showShopFragmentWithTab(FragmentManager fragmentManager, int requiredGemsAmount) {
        ThemeActions.openShop(fragmentManager, true, requiredGemsAmount);
    }

    public static void openShop(FragmentManager fragmentManager) {
        openShop(fragmentManager, true);
    }

    /**
     * -1 means no required amount; openShopScreen puts the amount into the arguments only when it
     * is positive.
     */
    public static void openShop(FragmentManager fragmentManager, boolean alertNotEnoughGems) {
        openShop(fragmentManager, alertNotEnoughGems, -1);
    }

    public static void openShop(FragmentManager fragmentManager, boolean alertNotEnoughGems, int requiredGemsAmount) {

        // With the flag on, the revamped shop opens as a dialog fragment and requiredGemsAmount is
        // not passed on. Otherwise a navigation request for the configured screen is posted.
        if (ScreenFlagConfig.load().enabled) {
            ShopRevampedFragment.newInstance(alertNotEnoughGems)
                    .show(fragmentManager, "ShopRevampedFragment");
        } else {
            openShopScreen(alertNotEnoughGems, requiredGemsAmount);
        }
    }

    public static void openShopScreen(boolean alertNotEnoughGems, int requiredGemsAmount) {
        final ScreenFlagConfig screenFlagConfig = ScreenFlagConfig.load();

        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_alert_not_enough_gems", alertNotEnoughGems);
        if (requiredGemsAmount > 0)
            bundle.putInt("arg_required_gems_amount", requiredGemsAmount);

        // The target screen comes from the loaded config rather than a fixed Screen constant.
        NavigationRequest navigationRequest = new NavigationRequest(screenFlagConfig.screen);
        navigationRequest.setBundle(bundle);

        BusUtils.getBus().post(navigationRequest);
    }

    /**
     * The positive button dismisses and then opens the shop screen directly, bypassing openShop's
     * fragment option, with the alert on and the cost as the required amount.
     */
    public static void showGetGemsDialog(Context context, int gemsCost) {
        showDetailInfoDialog(context, gemsCost, R.drawable.ic_gemfromdialog, "Unlock for gems", "Get gems", (dialog, i) -> {
            if (dialog != null)
                dialog.dismiss();
            openShopScreen(true, gemsCost);
        }, null, (dialog, i) -> {
            if (dialog != null)
                dialog.dismiss();
        });
    }

    /**
     * Shows dialog_detail_info with an icon and either the passed message or, for a positive
     * gemsCost, a built "Unlock for" text that replaces message. As in showConfirmDialog, the
     * buttons call the listeners with which set to 0 and never dismiss by themselves; the close
     * icon uses the negative listener.
     */
    public static void showDetailInfoDialog(Context context, int gemsCost, int iconResId, String message, String buttonPositiveTitle, DialogInterface.OnClickListener clickListener,
                         String buttonNegativeTitle, DialogInterface.OnClickListener clickListenerNegative) {
        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View promptsView = inflater.inflate(R.layout.dialog_detail_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(promptsView);

        final AlertDialog dialog = builder.show();

        ImageView icon = promptsView.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat.getDrawable(context, iconResId));

        TextView txtMessage = promptsView.findViewById(R.id.txtMessage);
        // Example: gemsCost 30 gives "Unlock for 30[img src=ic_wp_gem_small/]". "Unlock for " is
        // 11 characters, so indexOf finds 30 at 11, and both spans cover 11 to 13.
        if (gemsCost > 0) {
            String drawableName = context.getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);
            String strGems = "" + gemsCost;
            String gemsWithIcon = strGems + "[img src=" + drawableName + "/]";
            String unlockMessage = "Unlock for " + gemsWithIcon;

            txtMessage.setText(unlockMessage);
            int spanStart = unlockMessage.indexOf(strGems);
            int spanLength = strGems.length();

            Spannable spannableMessage = (Spannable) txtMessage.getText();

            spannableMessage.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    spanStart,
                    spanStart + spanLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make bold

            // let's paint the text
            spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_pink)), spanStart, spanStart+spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            txtMessage.setText(message);
        }

        promptsView.findViewById(R.id.btnClose).setOnClickListener(v -> {
            if (clickListenerNegative!=null) clickListenerNegative.onClick(dialog, 0);
        });
        TextView btnNegative = promptsView.findViewById(R.id.btnNegative);
        btnNegative.setText(buttonNegativeTitle);
        btnNegative.setOnClickListener(v -> {
            if (clickListenerNegative!=null) clickListenerNegative.onClick(dialog, 0);
        });
        // An empty negative title hides the button; unlike showConfirmDialog, the close icon's
        // visibility is left to the layout.
        if(StringUtils.isEmpty(buttonNegativeTitle)){
            btnNegative.setVisibility(View.GONE);
        }
        TextView btnPositive = promptsView.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonPositiveTitle);
        btnPositive.setOnClickListener(v -> {
            if (clickListener!=null) clickListener.onClick(dialog, 0);
        });
    }

    /**
     * The tab index reaches the dialog as the arg_default_tab argument.
     */
    public static void showRewardDialog(FragmentManager fragmentManager, int defaultTab) {
        RewardParentDialog rewardParentDialog = new RewardParentDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_default_tab", defaultTab);
        rewardParentDialog.setArguments(bundle);
        rewardParentDialog.show(fragmentManager, "RewardParentDialog");
    }
    /**
     * Does nothing for a null context. Only btnPositive is wired, and it only dismisses.
     */
    public static void showNotEnoughGemsInShopDialog(Context context, int gems) {
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View promptsView = inflater.inflate(R.layout.dialog_not_enough_gems_in_shop, null);
            builder.setView(promptsView);

            final AlertDialog dialog = builder.show();

            TextViewWithImages messageTxt = promptsView.findViewById(R.id.txtMessage);

            // Example: gems 120 gives "You need 120[img ...". "You need " has 9 characters, so
            // bold and colour cover 9 to 12. Zero or less shows the fixed text without a count.
            if (gems>0) {
                String drawableName = context.getResources().getResourceEntryName(R.drawable.ic_wp_gem_small);
                String strGems = "" + gems;
                String yourSelfStr = strGems + "[img src=" + drawableName + "/]";
                String message = "You need " + yourSelfStr + " to unlock\nthis wallpaper";

                messageTxt.setText(message);
                int spanStart = message.indexOf(strGems);
                int spanLength = strGems.length();

                Spannable spannableMessage = (Spannable) messageTxt.getText();

                spannableMessage.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        spanStart,
                        spanStart + spanLength,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make bold

                // let's paint the text
                spannableMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.text_pink)), spanStart, spanStart+spanLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                messageTxt.setText("You need more gems to unlock\nthis wallpaper");
            }

            TextView btnPositive = promptsView.findViewById(R.id.btnPositive);
            btnPositive.setOnClickListener(v -> {
                if (dialog != null) dialog.dismiss();
            });
        }
    }

    public static void openThemeDetailScreen(final Context context, final String themeName, final BaseDetailFragment.DetailSource source, final int position, final String detail, final boolean isLauncherMode) {
        // With skip-to-store on, a BooleanHolder carrying a callback is posted and the method
        // returns. The callback ANDs its value with not ad-free, so ads are requested only when
        // the receiver answers true and ad-free is off. With skip off, the video detail flag must
        // be on or a RuntimeException is thrown.
        if (Config.DETAIL_SKIP_TO_STORE.isEnabled()){
            BusUtils.getBus().post(new BaseActivity.BooleanHolder(new FinishCallback<Boolean>() {
                @Override
                public void finish(Boolean b) {
                    boolean noAds = AdManager.isAdFreeEnabled(context);
                    b &= !noAds;
                    BaseDetailFragment.doDownloadFree(context, themeName, source.name(), position, detail, "Navigation", b, isLauncherMode);
                }
            }));
            return;
        } else if (!Config.DETAIL_PAGE_VIDEO_FRAGMENT.isEnabled()){
            throw new RuntimeException("Detail fragment is the only option");
        }
        // -1 is passed as the first lookup argument. A null result shows a short toast and stops
        // before any navigation or logging.
        final AppAttrib appAllSources = ReadTopNewJson.getThemeAllSources(-1, themeName);
        if (appAllSources == null){
            Toast.makeText(context, "Can't open theme ", Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsEvent.logThemeEventWithSlide(isLauncherMode, "ThemeDetail", themeName, false);
        // The source section is sent lower-cased, while the skip-to-store branch passes
        // source.name() unchanged.
        BusUtils.getBus().post(new NavigationRequest(Screen.Detail,
                new ArgsBuilder() {
                    @Override
                    public Bundle build(Bundle bundle) {
                        bundle.putString("themeName", themeName);
                        bundle.putString("sourceSection", source.name().toLowerCase());
                        bundle.putInt("sourcePosition", position);
                        bundle.putString("sourceDetail", detail);
                        bundle.putBoolean("has_livewallpaper", isLauncherMode);
                        return bundle;
                    }
                }));
        BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.clickTheme));
        // View logging runs after the navigation and user action events are already posted. Any
        // exception here is printed and dropped, so it does not propagate to the caller.
        try {
            new EventLogger(context).logWallpaperView(themeName);
            FlurryHelper.logWallpaperView(themeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to openThemeDetailScreen; the button and video flags are not passed on.
     */
    public static void openDetailScreen(Context context, String themeName, BaseDetailFragment.DetailSource source, int position, String detail, boolean isLauncherMode, boolean isApplyDownloadButtonClick, boolean isVideoSupported) {
        openThemeDetailScreen(context, themeName, source, position, detail, isLauncherMode);
    }


    /**
     * Sends the whole AppAttrib as a serializable argument along with its shortname; themeFilter
     * must not be null, since build dereferences it.
     */
    public static void openSingleThemeDetail(AppAttrib themeFilter, boolean isLauncherMode) {
        BusUtils.getBus().post(new NavigationRequest(Screen.DetailSingleTheme,
                new ArgsBuilder() {
                    @Override public Bundle build(Bundle bundle) {
                        bundle.putSerializable("appAttrib", themeFilter);
                        bundle.putString("themeName", themeFilter.shortname);
                        bundle.putBoolean("setCurrentDetailFragment", true);
                        bundle.putBoolean("has_livewallpaper", isLauncherMode);

                        return bundle;
                    }
                }));
    }

    /**
     * The argument keys do not follow the parameter names: defaultTab goes under type, category
     * under tag, and type under category. filter is copied into an ArrayList because the bundle
     * method takes that type, so a null filter throws when build runs.
     */
    public static void openFilteredThemes(final String defaultTab, final String category, final String type, final List<String> filter) {
        BusUtils.getBus().post(new NavigationRequest(Screen.FilteredThemes,
                new ArgsBuilder() {
                    @Override
                    public Bundle build(Bundle bundle) {
                        bundle.putString("type", defaultTab);
                        bundle.putString("tag", category);
                        bundle.putString("category", type);
                        bundle.putStringArrayList("types_list", new ArrayList<>(filter));
                        return bundle;
                    }
                }));
    }


    /**
     * Posts the navigation first, then a genericClick user action.
     */
    public static void openCategoryThemes(final String category) {
        BusUtils.getBus().post(
                new NavigationRequest(Screen.CategoryThemes,
                        new ArgsBuilder() {
                            @Override
                            public Bundle build(Bundle bundle) {
                                bundle.putString("category", category);
                                return bundle;
                            }
                        })
        );
        BusUtils.getBus().post(new UserActions.Action(UserActions.Action.Type.genericClick));
    }


    public static void navigateTo(Screen screen) {
        BusUtils.post(new NavigationRequest(screen));
    }

    /**
     * resolveActivity returns null when no installed app handles the URL; nothing happens then, so
     * no ActivityNotFoundException is thrown.
     */
    public static void openUrl(Context context, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (i.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(i);
    }

    /**
     * source is not used; this forwards to the one-argument form.
     */
    public static void showRateUsDialog(Activity activity, String source) {
        showRateUsDialog(activity);
    }

    /**
     * Only a MainActivity supplies the fragment manager; any other activity gets no dialog.
     */
    public static void showRateUsDialog(Activity activity) {
        if(activity instanceof MainActivity){
            RateUsDialog rateUsDialog = new RateUsDialog();
            rateUsDialog.show(((MainActivity)activity).getSupportFragmentManager(), "RateUsDialog");
        }
    }
}
