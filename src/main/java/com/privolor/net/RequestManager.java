/*
 * Wraps a single Volley RequestQueue with a 1 MiB disk cache (1048576 bytes) in the app cache
 * directory. doStringRequest first serves a GET from that cache through getCachedString when the
 * entry is under 60 minutes old. Otherwise it sends a TimeoutStringRequest, whose timer reports an
 * error after 60 seconds. downloadFile fetches raw bytes through ByteArrayRequest and writes them
 * to a file. Every entry point reaches the queue through getInstance, so the first Context passed
 * is the one kept.
 */
package com.privolor.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.privolor.logging.CrashReporter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class RequestManager {

    private static RequestManager instance;
    /**
     * Set from the Context of the first getInstance call; later contexts are ignored.
     */
    private static Context appContext;
    private static int requestCounter = 0;
    /**
     * Replaced on each downloadFile call, so it refers only to the latest download.
     */
    private static ByteArrayRequest activeRequest;
    private RequestQueue queue;

    private RequestManager(Context context) {
        appContext = context;
        queue = getRequestQueue();
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (queue == null) {
            DiskBasedCache cache = new DiskBasedCache(appContext.getApplicationContext().
                    getCacheDir(), 1048576);
            BasicNetwork network =
                    new BasicNetwork(new HurlStack());
            queue = new RequestQueue(cache, network);
            // Started once here; later calls return the same running queue.
            queue.start();
        }
        return queue;
    }

    public static String getCachedString(Context context, String cachekey) {
        return getCachedString(context, cachekey, false);
    }

    public static String getCachedString(Context context, String cachekey, boolean ignoreExpiration) {
        RequestQueue queue = getInstance(context).getRequestQueue();
        // Volley keys GET entries by URL, which is what doStringRequest passes as cachekey.
        Cache.Entry entry = queue.getCache().get(cachekey);
        // Age is counted in whole minutes from entry.serverDate, the time the response was sent.
        // 59 minutes 59 seconds counts as 59 and is a hit. 60 minutes is stale.
        long cacheHitButRefreshed = 60;
        Calendar cal = Calendar.getInstance();
        if (entry != null && (ignoreExpiration || (
                minutesBetween(entry.serverDate, cal.getTimeInMillis())
                        < cacheHitButRefreshed))) {
            try {
                return new String(entry.data, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        } else if (entry != null && (
                minutesBetween(entry.serverDate, cal.getTimeInMillis()) >= cacheHitButRefreshed)) {
            // invalidate with fullExpire true expires the entry but keeps it. A later call with
            // ignoreExpiration true can therefore still return it, and each later call here
            // invalidates it again.
            queue.getCache().invalidate(cachekey, true);
        }
        // An empty result means a miss, so a cached empty body cannot be told apart from one; a
        // decoding failure also ends here.
        return "";
    }

    public static long minutesBetween(long entryTime, long time) {
        // Truncates toward zero: 3,599,000 ms gives 59 and 3,600,000 gives 60. A serverDate in the
        // future gives zero or a negative count and so reads as fresh.
        return (time - entryTime) / 60000;
    }

    public static void downloadFile(String url, final Context context,
                                    final File file,
                                    final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        activeRequest = new ByteArrayRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Stays null when the body is null or the write throws, and the listener
                        // is still called with null in those cases.
                        String absolutePath = null;
                        if (response != null) {
                            try {
                                InputStream inputStream = new ByteArrayInputStream(response);
                                // FileOutputStream truncates any existing file. This runs in
                                // Volley's delivery callback, which is the main thread by default.
                                BufferedOutputStream bfo = new BufferedOutputStream(
                                        new FileOutputStream(file));
                                byte[] buffer = new byte[1024];
                                int bufferLength = 0;
                                while ((bufferLength = inputStream.read(buffer)) != -1) {
                                    bfo.write(buffer, 0, bufferLength);
                                }
                                //close the output stream when complete //
                                bfo.flush();
                                bfo.close();
                                inputStream.close();
                                absolutePath = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (listener != null) {
                            listener.onResponse(absolutePath);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }, null);

        getInstance(context).getRequestQueue().add(activeRequest);
    }

    public static void doStringRequest(String url, final Context context,
                                       final Response.Listener<String> listener,
                                       final Response.ErrorListener errorListener,
                                       String cacheParam) {
        // A cache hit is delivered synchronously on the calling thread, and no request is sent.
        String fromCache = RequestManager.getCachedString(context, url);
        if (fromCache != null && !fromCache.isEmpty()) {
            if (listener != null) {
                listener.onResponse(fromCache);
            }
            return;
        }
        // Each uncached call creates its own Timer thread, and both wrapped listeners cancel it
        // when Volley answers.
        final Timer timer = new Timer();
        Response.Listener<String> resp = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
                timer.cancel();
            }
        };
        Response.ErrorListener err = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                timer.cancel();
            }
        };
        TimeoutStringRequest stringRequest = new TimeoutStringRequest(
                Request.Method.GET, url,
                resp,
                err,
                timer);

        // With backoff 1.0 Volley doubles the timeout on each retry: 30 s, then 60 s, then 120 s.
        // If the first attempt times out, the 60-second timer in sendWithTimeout fires during the
        // second attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                3, 1.0f));
        stringRequest.setSequence(requestCounter++);
        // The tag lets other code cancel these requests with RequestQueue.cancelAll(cacheParam).
        stringRequest.setTag(cacheParam);

        // err is the wrapper above, so a timeout also cancels this call's timer.
        stringRequest.sendWithTimeout(getInstance(context).getRequestQueue(), err);
    }

    public static class TimeoutStringRequest extends StringRequest {
        Timer timeoutTimer;

        public TimeoutStringRequest(int method, String url,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener, Timer timer) {
            super(method, url, listener, errorListener);
            this.timeoutTimer = timer;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            Response<String> resp = super.parseNetworkResponse(response);
            return resp;
        }

        public void sendWithTimeout(final RequestQueue queue, final Response.ErrorListener errorListener) {
            queue.add(this);
            final Request<?> finalRequest = this;
            TimerTask timertask = new TimerTask() {
                @Override
                public void run() {
                    // The error is reported on the main thread, as Volley delivers its own, before
                    // the request is cancelled.
                    if (errorListener != null) {
                        new Handler(Looper.getMainLooper()).post(() -> errorListener.onErrorResponse(new VolleyError("time out")));
                    }
                    try {
                        // Inside the TimerTask this is TimerTask.cancel, not the request's. The
                        // request itself is removed by cancelAll, matched with equals against this
                        // instance.
                        cancel();
                        queue.cancelAll(new RequestQueue.RequestFilter() {
                            @Override
                            public boolean apply(Request<?> request) {
                                return request.equals(finalRequest);
                            }
                        });
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }
            };

            try{
                // Timer.schedule throws once the timer has been cancelled, and then a fresh Timer
                // is used.
                timeoutTimer.schedule(timertask, 60000);
            }catch(Exception e){
                timeoutTimer = new Timer();
                timeoutTimer.schedule(timertask, 60000);
            }

        }

    }

}
