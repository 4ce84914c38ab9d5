/*
 * An immutable width and height pair, with getRatio giving width over height.
 */
package com.steelkiwi.cropiwa;

/**
 * Width to height proportion of the crop area, e.g. 1080:1920 for a portrait screen.
 */
public class AspectRatio {
    private final int width;
    private final int height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getRatio() {
        // This is float division: 1080:1920 gives 0.5625, a height of 0 gives Infinity, and 0:0
        // gives NaN.
        return (float) width / height;
    }
}
