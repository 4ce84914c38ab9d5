/*
 * Keeps a list of download requests, each with a state, and persists the whole queue as Gson JSON
 * in a SharedPreferences entry. The usual flow is read, then getRequest or removeRequest, then
 * write; changes stay in memory until write is called. The SharedPreferences handle is cached in a
 * static field on first use and shared by every instance.
 */
package com.privolor.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privolor.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadQueue {
    private static final String TAG = "DownloadQueue";

    public static final String PREF_NAME = "download_manager_queue";
    public static final String PREF_FILE = "download_manager_queue";

    /**
     * One queued download; its state is serialized with the queue, so it survives a restart of the
     * app.
     */
    public static class DownloadRequest{

        public String packageName;
        public String packageBaseUrl;
        public String unzipPath;
        public String actionablePayload;

        public enum State {
            idle,
            pending,
            downloading,
            error,
            success,
            pending_wifi
        };

        /**
         * Every new request starts idle; state changes only through setState.
         */
        private State state = State.idle;

        public DownloadRequest(String packageName, String packageDownloadUrl) {
            this.packageName = packageName;
            this.packageBaseUrl = packageDownloadUrl;
        }

        public State getState() {
            return state;
        }

        public void setActionablePayload(String actionablePayload) {
            this.actionablePayload = actionablePayload;
        }

        public void setState(State state) {
            this.state = state;
        }
        public void setUnzipPath(String unzipPath) {
            this.unzipPath = unzipPath;
        }

        @Override
        public String toString(){
            return "{" + packageName + " state " + state + "}";
        }

    }

    /**
     * Set lazily from the first context passed to read or write, then reused for all later calls.
     */
    public static SharedPreferences sharedPreferences;
    List<DownloadRequest> queue;

    private boolean isEmpty(){
        return queue == null || queue.size() == 0;
    }

    /**
     * Returns a new empty queue when nothing is stored; otherwise the parsed queue, whose list can
     * still be null, so use getAll with care.
     */
    public static DownloadQueue read(Context context) {
        DownloadQueue appHistory = new DownloadQueue();
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        String json = sharedPreferences.getString(PREF_NAME, "");
        if (StringUtils.isEmpty(json)) {
            return appHistory;
        }
        Gson gson = new GsonBuilder().create();
        appHistory = gson.fromJson(json, DownloadQueue.class);
        String message = "read appHistory " + appHistory.toString();
        return appHistory;
    }

    /**
     * Returns the first request whose packageName contains nip as a substring, so a short key can
     * match a longer name; returns null when the queue is null or nothing matches.
     */
    public DownloadRequest get(String nip) {
        if(queue == null){
            return null;
        }
            else
        {
            for(DownloadRequest request: queue){
                if (request.packageName.contains(nip)) {
                    return request;
                }
            }
            return null;
        }
    }

    public List<DownloadRequest> getAll(){
        return queue;
    }

    /**
     * Reuses an existing request found by get's substring match, or creates one, appends it, and
     * creates the list on first use; repeated calls therefore return the same instance.
     */
    public DownloadRequest getRequest(String url,  String unzipPath) {
        DownloadRequest request = get(url);
        if(request == null){
            request = new DownloadRequest(url  , unzipPath);
            if (queue == null) {
                queue = new ArrayList<>();
            }
            queue.add(request);
        }
        return request;
    }

    /**
     * Removes only the first matching request; other requests that also contain the key stay
     * queued.
     */
    public void removeRequest(String packageName) {
        DownloadRequest existingQuerry = get(packageName);
        if (existingQuerry != null) {
            queue.remove(existingQuerry);
        }
    }

    /**
     * Gives one request per line, or "[empty queue]" for a null or empty list.
     */
    @Override
    public String toString(){
        StringBuffer query = new StringBuffer();
        if(queue == null || queue.size() == 0){
            return "[empty queue]";
        }
        for(DownloadRequest request: queue){
            query.append(request.toString());
            query.append("\n");
        }
        return query.toString();
    }

    public void write(Context context){
        DownloadQueue.write(context, this);
    }

    /**
     * Serializes the whole queue; apply writes to disk asynchronously, so the call returns before
     * the data is stored.
     */
    public static void write(Context context, DownloadQueue appHistory) {
        Gson gson = new GsonBuilder().create();
        String jsonString = gson.toJson(appHistory);
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        }
        sharedPreferences.edit().putString(PREF_NAME, jsonString).apply();
    }

}
