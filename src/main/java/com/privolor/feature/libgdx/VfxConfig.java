/*
 * Reads and writes a theme's vfx.json with Gson, holding two path strings that default to empty.
 */
package com.privolor.feature.libgdx;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.privolor.utils.FileUtils;
import com.privolor.utils.StringUtils;

import java.io.File;

public class VfxConfig {

    // JSON keys as stored in vfx.json
    @SerializedName("a")
    public String path;
    @SerializedName("b")
    public String alternatePath;

    public VfxConfig() {
        path = "";
        alternatePath = "";
    }

    private static final VfxConfig DEFAULT = new VfxConfig();

    public static VfxConfig load(String themeDir) {
        String jsonStr = FileUtils.readFile(themeDir + File.separator + "vfx.json");
        Gson gson = new Gson();
        // Gson builds the object through the no-arg constructor, so keys absent from the JSON keep
        // their empty defaults; malformed JSON throws out of load.
        VfxConfig vfx =  gson.fromJson(jsonStr, VfxConfig.class);
        // A null parse result returns the shared DEFAULT, whose public fields any caller could
        // change for later fallbacks.
        if (vfx == null) return DEFAULT;
        return vfx;
    }

    public void save(String themeDir) {
        Gson gson = new Gson();
        String json =  gson.toJson(this);
        FileUtils.writeFile(themeDir + File.separator + "vfx.json", json);
    }

    public boolean hasPath() {
        return StringUtils.isNotEmpty(path);
    }

    public boolean hasAlternatePath() {
        return StringUtils.isNotEmpty(alternatePath);
    }

}
