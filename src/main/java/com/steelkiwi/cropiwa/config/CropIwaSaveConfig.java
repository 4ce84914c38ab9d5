/*
 * An immutable value object that can only be made through its nested Builder, because the
 * constructor is private; the Builder supplies the defaults.
 */
package com.steelkiwi.cropiwa.config;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Where and how a crop is written: destination Uri, image format and quality (0 to 100).
 */
public class CropIwaSaveConfig {
    private final Uri dstUri;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    private CropIwaSaveConfig(Uri dstUri, Bitmap.CompressFormat compressFormat, int quality) {
        this.dstUri = dstUri;
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    public Uri getDstUri() {
        return dstUri;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return compressFormat;
    }

    public int getQuality() {
        return quality;
    }

    public static class Builder {
        private final Uri dstUri;
        /**
         * Defaults to PNG at quality 90. The quality is passed to Bitmap.compress, which ignores
         * it for lossless PNG.
         */
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        private int quality = 90;

        /**
         * The destination is the one required value, and it is not checked for null here.
         */
        public Builder(Uri dstUri) {
            this.dstUri = dstUri;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public CropIwaSaveConfig build() {
            return new CropIwaSaveConfig(dstUri, compressFormat, quality);
        }
    }
}
