/*
 * Holds the tracking fields of an actionable string together with the list of actions to run for
 * it, and converts to and from JSON with Gson. `get` never throws: on any parse error it returns
 * an empty payload whose null action list makes `execute` do nothing.
 */
package com.privolor.data;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.privolor.DeepLinkManager;
import com.privolor.logging.CrashReporter;

//with this class you can add a list of actions you want to execute when using ActionableString objects
public class ActionableStringPayload {
    private static final String TAG = "ActionableStringPayload";
    public Action[] actions;
    public String id;
    public String position;
    public String section;
    public String price;
    public String shortName;

    public enum Action {
        NONE, SEND_UTILITY_EVENT, SEND_DEEP_LINK_DL_EVENT
    }

    public ActionableStringPayload() {
    }

    public ActionableStringPayload(String id, String position, String section, String price, String shortName, Action... actions) {
        this.actions = actions;
        this.id = id;
        this.position = position;
        this.section = section;
        this.price = price;
        this.shortName = shortName;
    }

    public static ActionableStringPayload get(String json) {
        try {
            return new GsonBuilder().create().fromJson(json, ActionableStringPayload.class);
        } catch (Exception e) {
            return new ActionableStringPayload();
        }
    }

    public void execute(Context context) {
        // A payload built by the no-argument constructor, or by a failed parse, has null actions
        // and ends here.
        if (actions == null || actions.length == 0) return;
        for (Action action : actions) {
            switch (action) {
                case SEND_DEEP_LINK_DL_EVENT:
                    DeepLinkManager.logDeepLinkEvent(context, "Deep_Linked_LW_Downloaded", shortName);
                    break;
                // `SEND_UTILITY_EVENT` is accepted but does nothing, and `NONE` falls through the
                // switch the same way.
                case SEND_UTILITY_EVENT:
                    break;
            }
        }
    }

    /**
     * Returns an empty string when serialization fails; the exception is only reported.
     */
    public String toJson() {
        String json = "";
        try {
            json = new GsonBuilder().create().toJson(this);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return json;
    }
}
