/*
 * Turns a theme's attributes into what a carousel item displays: a poster URL, a preview video URL
 * and a pricing type. create is the only constructor path, and it resolves the server bases, the
 * rewarded short name and the premium state from the Context at call time.
 */
package com.privolor.feature.themes_carousel;

import android.content.Context;

import com.privolor.app.ThemeFolderManager;
import com.privolor.config.prefs.AppPreferences;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.feature.config.CustomMainConfig;
import com.privolor.livewallpaper.reward.RewardUtils;
import com.privolor.utils.StringUtils;

public class VideoCarouselItem {

  private String imageUrl;

  private String videoUrl;

  private PricingType pricingType;

  private AppAttrib appAttrib;

  private VideoCarouselItem(
      String imageUrl, String videoUrl, PricingType pricingType, AppAttrib appAttrib) {
    this.imageUrl = imageUrl;
    this.videoUrl = videoUrl;
    this.pricingType = pricingType;
    this.appAttrib = appAttrib;
  }

  String getImageUrl() {
    return imageUrl;
  }

  public PricingType getPricingType() {
    return pricingType;
  }

  String getVideoUrl() {
    return videoUrl;
  }

  public AppAttrib getAppAttrib() {
    return appAttrib;
  }

  /**
   * Poster images come from the live wallpaper server, and videos come from the base server.
   */
  public static VideoCarouselItem create(Context context, AppAttrib appAttrib) {

    final String posterUrlBase = ServerUrls.getLiveWallpaperUrl(context) + "images/";
    final String videoUrlBase = ServerUrls.getBaseUrl(context) + "videos/";

    String posterUrl = buildPreviewUrl(posterUrlBase, appAttrib);
    String videoUrl = resolveUrl(videoUrlBase, appAttrib.preview_video);

    String rewardShortname = RewardUtils.getRewardedShortname(context);

    PricingType pricingType = resolvePricingType(context, rewardShortname, appAttrib);

    return new VideoCarouselItem(posterUrl, videoUrl, pricingType, appAttrib);
  }

  /**
   * Shared themes use the share host, and image themes use the preview name as is. Other themes
   * get "_large" inserted before the last dot, so "sea.jpg" becomes "sea_large.jpg". A name
   * without a dot makes insert throw.
   */
  static String buildPreviewUrl(String posterUrlBase, AppAttrib appAttrib) {
    String posterUrl;

    String preview = appAttrib.preview_por;

    if (appAttrib.shared_ct) {

      posterUrl = ServerUrls.resolve("http://share.example/usersupload/ctshare/") + preview;

    } else if (appAttrib.isImage()) {

      posterUrl = posterUrlBase + preview;

    } else {

      int pos = preview.lastIndexOf(".");

      StringBuilder sb = new StringBuilder(preview);
      sb.insert(pos, "_large");
      String preview1 = sb.toString();

      posterUrl = posterUrlBase + preview1;
    }

    return posterUrl;
  }

  /**
   * A null, empty or "none" preview video yields an empty URL.
   */
  private static String resolveUrl(String videoUrlBase, String previewVideo) {

    String videoUrl;

    if (StringUtils.isEmpty(previewVideo)) {
      videoUrl = "";
    } else {
      if (previewVideo.equals("none")) {
        videoUrl = "";
      } else {
        videoUrl = videoUrlBase + previewVideo;
      }
    }
    return videoUrl;
  }

  /**
   * FREE when premium is purchased, the theme is an image, its price is 0, or it is the rewarded
   * theme. Otherwise VIDEO for price 30 or for a hidden config with video unlock available, and
   * GEMS for everything else. UNLOCKED is never returned.
   */
  private static PricingType resolvePricingType(
      Context context, String rewardShortname, AppAttrib appAttrib) {

    final boolean premiumPurchased = AppPreferences.isPremiumPurchased(context);

    PricingType pricingType;

    if (premiumPurchased
        || appAttrib.isImage()
        || appAttrib.price == 0
        || (StringUtils.isNotEmpty(rewardShortname)
            && appAttrib.shortname.equals(rewardShortname))) {

      pricingType = PricingType.FREE;

    } else {

      boolean canUnlockWithVideo = false;

      if (appAttrib.price == 30
          || (CustomMainConfig.load().hidden && RewardUtils.isVideoUnlockAvailable(context))) {

        canUnlockWithVideo = true;
      }

      if (canUnlockWithVideo) {

        pricingType = PricingType.VIDEO;
      } else {

        pricingType = PricingType.GEMS;
      }
    }

    return pricingType;
  }

  enum PricingType {
    UNLOCKED,
    FREE,
    VIDEO,
    GEMS
  }

  /**
   * False when no attributes are attached. Otherwise it reflects whether the theme folder for the
   * short name is valid.
   */
  public boolean isAppInstalled(Context context) {

    boolean installed = false;

    if (getAppAttrib() != null) {

      installed = ThemeFolderManager.isShortnameThemeValid(context, getAppAttrib().shortname);
    }

    return installed;
  }
}
