/*
 * Places each install into a user group through a persisted weighted split test, applies that
 * group's config switches, and logs the group only the first time it is drawn. Group weights reach
 * SplitTest through the Weighted interface.
 */
package com.privolor.split.tests;

import android.content.Context;

import com.privolor.analytics.AnalyticsEvent;
import com.privolor.feature.Config;
import com.privolor.split.SplitTest;

public class GlobalSplit {

    public static Group selectGroup(Context context) {

        // Logging inside SplitTest is off here; the event below is sent instead, and only when the
        // index was freshly drawn.
        SplitTest<Group> split = new SplitTest<>(context, "user_split", false, true,  Group.values());
        Group g = split.getVariant();
        g.applyConfigs();
        if (split.isNewlySelected()) {
            AnalyticsEvent.logWithActionAndLabel("UserGroup", g.name(),
                    "Weight_" + g.getWeight());
        }

        return g;
    }


    public enum Group implements SplitTest.Weighted {
        /**
         * With weights 0 and 100, every new draw picks ControlGroup.
         */
        No_Users(0, null, null),
        ControlGroup(100),
        ;

        Config[] enabledConfigs;
        Config[] disabledConfigs;
        float weight;

        Group(float weight) {
            this(weight, null, null);
        }

        Group(float weight, Config[] enabledConfigs, Config[] disabledConfigs) {
            this.enabledConfigs = enabledConfigs;
            this.disabledConfigs = disabledConfigs;
            this.weight = weight;
        }

        @Override
        public float getWeight() {
            return weight;
        }


        /**
         * Enabled configs are applied before disabled ones, so a config in both lists ends
         * disabled; null lists are skipped.
         */
        public void applyConfigs() {
            if (enabledConfigs != null) {
                for (Config c : enabledConfigs) {
                    c.setEnabled(true);
                }
            }
            if (disabledConfigs != null) {
                for (Config c : disabledConfigs) {
                    c.setEnabled(false);
                }
            }
        }
    }

}
