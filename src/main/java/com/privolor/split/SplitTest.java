/*
 * Assigns one variant from a fixed list to each install and keeps that choice in preferences named
 * after the test. select loads weights from variants implementing Weighted or falls back to equal
 * weights, then reuses a stored index or draws a new weighted one, stores it and optionally logs
 * it. getVariant returns the chosen variant, and setVariant changes only the in-memory choice.
 */
package com.privolor.split;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.logging.CrashReporter;

import java.util.Random;

public class SplitTest<T> {
    private final SharedPreferences prefs;
    String name;
    T[] variants;
    int selectedIndex;
    boolean newlySelected;

    /**
     * Matches by reference identity and throws if the winner is not one of the variants.
     */
    public SplitTest<T> setVariant(T winner) {
        int i = 0;
        for (T v : variants) {
            if (v == winner) {
                selectedIndex = i;
                return this;
            }
            i++;
        }
        throw new RuntimeException("bad winner selected");
    }

    public interface Weighted {
        float getWeight();
    }

    float weights[];
    public SplitTest(Context context, String name, T... variants) {
        this(context, name, true, true, variants);
    }

    /**
     * Builds running totals as upper bounds, then picks the first slot whose range holds a random
     * point in [0, total). Weights 0 and 100 give limits 0 and 100; slot 0 is skipped because its
     * width is zero, so a dice of 0.3 projects to 30 and slot 1 is chosen.
     */
    private int selectWeightedVariant() {
        float[] upperLimits = new float[weights.length];
        float total = 0;
        for (int i = 0; i < weights.length; i++) {
            float weight = weights[i];
            total += weight;
            upperLimits[i] = total;
        }

        // A zero total falls back to a uniform random index.
        if (total == 0) {
            return getWeight();
        }

        float tempDice = new Random().nextFloat();
        float diceProj = tempDice * total;
        float previousLimit = 0f;
        for (int i = 0; i < upperLimits.length; i++) {
            if (upperLimits[i] - previousLimit > 0 && diceProj >= previousLimit && diceProj <= upperLimits[i]) {
                return i;
            }
            previousLimit = upperLimits[i];
        }
        // Reached when no slot range holds the point; the failure is reported and index 0 is used.
        CrashReporter.logException(new RuntimeException("failed to correctly select variant for test "
                + name + " defaulting to 0 "));
        return 0;
    }

    private int getWeight() {
        int version = new Random().nextInt(variants.length);
        CrashReporter.log("SplitTest_" + name, "selected version " + version);
        return version;
    }

    /**
     * With three variants each weight is 100/3, about 33.3.
     */
    private void setEqualWeights() {
        weights = new float[variants.length];
        for (int i = 0; i < variants.length; i++) {
            weights[i] = 100f / variants.length;
        }
    }

    private boolean loadWeights() {
        weights = new float[variants.length];
        boolean hasWeights = false;
        for (int i = 0; i < variants.length; i++) {
            if (variants[i] instanceof Weighted) {
                Weighted v = (Weighted) variants[i];
                weights[i] = v.getWeight();
                // A variant counts as weighted only with a positive weight; if none has one,
                // select replaces the array with equal weights.
                if (weights[i] > 0) {
                    hasWeights = true;
                }
            } else {
                weights[i] = 0;
            }

        }
        return hasWeights;
    }

    public void select(boolean logAnalytics) {
        try {
            if (!loadWeights()) {
                setEqualWeights();
            }
            // A stored index of zero or more is reused as is, so a draw happens only while nothing
            // is stored.
            selectedIndex = prefs.getInt("version", -1);
            if (selectedIndex < 0) {
                selectedIndex = selectWeightedVariant();
                prefs.edit().putInt("version", selectedIndex).apply();
                newlySelected = true;
                if (logAnalytics) {
                    // Only enum variants are logged, with the constant name as the label.
                    if (getVariant() instanceof Enum) {
                        AnalyticsEvent.logWithActionAndLabel("SplitTest", name,
                                ((Enum) getVariant()).name());
                    }
                }
            }
        } catch (Exception ex) {
            // The failure is reported and swallowed, leaving selectedIndex at whatever it held
            // when it happened.
            CrashReporter.logException(ex);
        }
    }

    public boolean isNewlySelected() {
        return newlySelected;
    }

    public SplitTest(Context context, String name, boolean logAnalytics, boolean sampleNow, T... variants) {
        this.name = name;
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        this.variants = variants;
        // With sampleNow false, select has to run before getVariant, otherwise index 0 is
        // returned.
        if (sampleNow) {
            select(logAnalytics);
        }
    }

    public T getVariant() {
        CrashReporter.log("SplitTest", "get() split: " + name + " version is " +
                variants[selectedIndex]);
        return variants[selectedIndex];
    }
}
