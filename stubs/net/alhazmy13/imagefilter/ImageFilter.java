// Stand-in for ImageFilter of the bitmap-filter library net.alhazmy13.ImageFilters:library
// 0.1.2-beta (not served by Maven Central): the filters BitmapUtils names, each a plain effect on
// the pixels, written here.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

import java.util.Arrays;

public class ImageFilter {

    public enum Filter {
        BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR, SOFT_GLOW, GRAY, INVERT, NEON, TV, PIXELATE, SKETCH,
        GOTHAM, RELIEF, AVERAGE_BLUR, GAUSSIAN_BLUR, MOTION_BLUR
    }

    /** Returns a new filtered bitmap; the source is left as it is. */
    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... params) {
        int w = src.getWidth(), h = src.getHeight();
        int[] in = new int[w * h], out = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        int[] blur = null;
        switch (filter) {
            case SHARPEN: blur = convolve(in, w, h, new float[]{0, -1, 0, -1, 5, -1, 0, -1, 0}); break;
            case AVERAGE_BLUR: {
                int s = Math.max(1, (int) num(params, 0, 3) | 1);
                float[] k = new float[s * s];
                Arrays.fill(k, 1f / (s * s));
                blur = convolve(in, w, h, k);
                break;
            }
            case GAUSSIAN_BLUR: case HDR: case SOFT_GLOW: {
                double sigma = filter == Filter.GAUSSIAN_BLUR ? num(params, 0, 1) : 2;
                int r = (int) Math.ceil(2 * sigma), s = 2 * r + 1;
                float[] k = new float[s * s];
                float sum = 0;
                for (int i = 0; i < k.length; i++) sum += k[i] = (float) Math.exp(-(sq(i % s - r) + sq(i / s - r)) / (2 * sigma * sigma));
                for (int i = 0; i < k.length; i++) k[i] /= sum;
                blur = convolve(in, w, h, k);
                break;
            }
            default:
        }
        double p0 = num(params, 0, 0), p1 = num(params, 1, 0), p2 = num(params, 2, 0);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x, c = in[i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                int lum = (r * 299 + g * 587 + b * 114) / 1000;
                switch (filter) {
                    case BLOCK: int v = lum >= 128 ? 255 : 0; out[i] = argb(c, v, v, v); break;
                    case OLD: out[i] = argb(c, .393 * r + .769 * g + .189 * b, .349 * r + .686 * g + .168 * b, .272 * r + .534 * g + .131 * b); break;
                    case GRAY: out[i] = argb(c, lum, lum, lum); break;
                    case INVERT: out[i] = argb(c, 255 - r, 255 - g, 255 - b); break;
                    case LIGHT: { // brightens towards the centre (p0, p1) within radius p2
                        double d = Math.hypot(x - p0, y - p1), add = d < p2 ? 150 * (1 - d / p2) : 0;
                        out[i] = argb(c, r + add, g + add, b + add);
                        break;
                    }
                    case LOMO: { // darkens beyond radius p0 from the centre
                        double d = Math.hypot(x - w / 2.0, y - h / 2.0), f = d <= p0 ? 1 : Math.max(0, 1 - (d - p0) / Math.max(1, p0));
                        out[i] = argb(c, r * f, g * f, b * f);
                        break;
                    }
                    case GOTHAM: double gv = (lum - 128) * 1.4 + 128; out[i] = argb(c, gv * .9, gv, gv * 1.1 + 15); break;
                    case TV: double t = y % 3 == 0 ? .5 : 1; out[i] = argb(c, r * t, g * t, b * t); break;
                    case PIXELATE: { int s = Math.max(1, (int) p0); out[i] = in[Math.min(h - 1, y / s * s + s / 2) * w + Math.min(w - 1, x / s * s + s / 2)]; break; }
                    case RELIEF: double e = 128 + lum(in, w, h, x + 1, y + 1) - lum(in, w, h, x - 1, y - 1); out[i] = argb(c, e, e, e); break;
                    case SKETCH: case NEON: {
                        double edge = Math.min(255, 2 * Math.hypot(lum(in, w, h, x + 1, y) - lum(in, w, h, x - 1, y), lum(in, w, h, x, y + 1) - lum(in, w, h, x, y - 1)));
                        out[i] = filter == Filter.SKETCH ? argb(c, 255 - edge, 255 - edge, 255 - edge) : argb(c, edge * p0 / 255, edge * p1 / 255, edge * p2 / 255);
                        break;
                    }
                    case MOTION_BLUR: { // averages along the step (p0, p1)
                        int n = (int) Math.max(1, Math.max(Math.abs(p0), Math.abs(p1)));
                        double sr = 0, sg = 0, sb = 0;
                        for (int k = 0; k <= n; k++) {
                            int o = at(in, w, h, x + (int) Math.round(k * p0 / n), y + (int) Math.round(k * p1 / n));
                            sr += (o >> 16) & 0xff; sg += (o >> 8) & 0xff; sb += o & 0xff;
                        }
                        out[i] = argb(c, sr / (n + 1), sg / (n + 1), sb / (n + 1));
                        break;
                    }
                    case HDR: case SOFT_GLOW: {
                        int o = blur[i], br = (o >> 16) & 0xff, bg = (o >> 8) & 0xff, bb = o & 0xff;
                        out[i] = filter == Filter.HDR // boosts local detail; glow screens in the blur
                                ? argb(c, r + 1.5 * (r - br), g + 1.5 * (g - bg), b + 1.5 * (b - bb))
                                : argb(c, 255 - (255 - r) * (255 - br * p0) / 255, 255 - (255 - g) * (255 - bg * p0) / 255, 255 - (255 - b) * (255 - bb * p0) / 255);
                        break;
                    }
                    default: out[i] = blur[i];
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(out, 0, w, 0, 0, w, h);
        return result;
    }

    private static int[] convolve(int[] in, int w, int h, float[] k) {
        int s = (int) Math.sqrt(k.length), r = s / 2;
        int[] out = new int[in.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float sr = 0, sg = 0, sb = 0;
                for (int j = 0; j < k.length; j++) {
                    int o = at(in, w, h, x + j % s - r, y + j / s - r);
                    sr += k[j] * ((o >> 16) & 0xff); sg += k[j] * ((o >> 8) & 0xff); sb += k[j] * (o & 0xff);
                }
                out[y * w + x] = argb(in[y * w + x], sr, sg, sb);
            }
        }
        return out;
    }

    private static int at(int[] px, int w, int h, int x, int y) {
        return px[Math.max(0, Math.min(h - 1, y)) * w + Math.max(0, Math.min(w - 1, x))];
    }

    private static int lum(int[] px, int w, int h, int x, int y) {
        int c = at(px, w, h, x, y);
        return (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    /** Keeps the alpha of c and clamps each channel to 0..255. */
    private static int argb(int c, double r, double g, double b) {
        return (c & 0xff000000) | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, v));
    }

    private static double sq(double v) {
        return v * v;
    }

    private static double num(Object[] params, int index, double fallback) {
        return params != null && params.length > index ? ((Number) params[index]).doubleValue() : fallback;
    }
}
