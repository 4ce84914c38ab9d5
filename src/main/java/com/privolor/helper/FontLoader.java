/*
 * Loads Roboto typefaces from the fonts asset folder. The regular face is a static that stays null
 * until initRegularTypeface runs. The light face is created afresh on each getLightTypeface call
 * through the singleton's AssetManager.
 */
package com.privolor.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontLoader {
	
	AssetManager assets;
	private static FontLoader instance = null;

	public static Typeface regularTypeface = null;
	
	private FontLoader(Context c) {
		assets = c.getAssets();
	}
	
	/**
	 * The Context is used only on the first call; later calls return the same instance whatever
	 * Context they pass.
	 */
	public static FontLoader getInstance(Context c) {
		if (instance == null)
			instance = new FontLoader(c);
		
		return instance;
	}

	public static void initRegularTypeface(AssetManager assetsManager) {
		regularTypeface = Typeface.createFromAsset(assetsManager,
				"fonts/" + "Roboto-Regular.ttf");
	}

	public static Typeface getRegularTypeface() {
		return regularTypeface;
	}

	public Typeface getLightTypeface() {
		return loadFont("Roboto-Light.ttf");
	}
	
	/**
	 * A missing or unreadable file falls back to Typeface.DEFAULT instead of throwing.
	 */
	public Typeface loadFont(String filename) {
		Typeface t;
		try {
			t = Typeface.createFromAsset(assets, "fonts/" + filename);
		} catch (Exception e) {
			t = Typeface.DEFAULT;
		}
		return t;
	}
}
