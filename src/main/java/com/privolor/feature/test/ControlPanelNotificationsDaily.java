/*
 * Debug screen for the daily wave-notification feature. It shows the split variant chosen from
 * remote config. Its buttons force a download broadcast, reset the day and iteration counters, or
 * show the next notification at once. A LogcatReader thread started at the end of onCreate reads
 * filtered logcat output line by line and posts each line as a Message to logHandler. On the main
 * thread, logHandler appends the line to logText and shows it in the scrolling text view.
 * onDestroy stops the thread by clearing its running flag and interrupting it.
 */
package com.privolor.feature.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.privolor.feature.wavenotifications.InvisibleActivity;
import com.privolor.feature.wavenotifications.NotificationHelper;
import com.privolor.feature.wavenotifications.OfferDialogVariant;
import com.privolor.feature.wavenotifications.WaveNotificationsDailyChecker;
import com.privolor.feature.wavenotifications.model.WaveNotification;
import com.privolor.livewallpaperpro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControlPanelNotificationsDaily extends Activity {

    /**
     * Holds the whole log since the screen opened; each new line is appended and the full string
     * is set on logView again.
     */
    private String logText = "";
    private ScrollView scrollRoot;
    private TextView logView;
    private LogcatReader checkerThread;
    /**
     * A Handler built without a Looper binds to the thread that creates it, and the activity is
     * built on the main thread, so handleMessage may touch views.
     */
    private final Handler logHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages whose obj is null or not a String are ignored.
            if (msg.obj == null) return;
            if (msg.obj instanceof String) {
                logText += msg.obj + "\n";
                logView.setText(logText);
                // Scrolls to the bottom so the newest logcat line stays in view.
                scrollRoot.fullScroll(View.FOCUS_DOWN);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cp_notifications_daily);
        scrollRoot = findViewById(R.id.cp_scroll_root);
        logView = findViewById(R.id.cp_scroll_text);

        TextView splitVariantTv = findViewById(R.id.cp_split_variant);
        OfferDialogVariant variant = OfferDialogVariant.fromRemoteConfig();
        splitVariantTv.setText("Split variant: " + variant.variantName);


        View btnDownloadNotifications = findViewById(R.id.btnDownloadNotifications);
        View btnResetNotifications = findViewById(R.id.btnResetNotifications);
        View btnShowNextNotification = findViewById(R.id.btnShowNextNotification);

        btnDownloadNotifications.setOnClickListener(v -> {
            Toast.makeText(this, "Download notifications", Toast.LENGTH_SHORT).show();

            // The explicit intent sends the broadcast only to WaveNotificationsDailyChecker, with
            // extra_force_update set to true.
            Intent intent = new Intent(this, WaveNotificationsDailyChecker.class);
            intent.putExtra("extra_force_update", true);
            sendBroadcast(intent);
        });


        btnResetNotifications.setOnClickListener(v -> {
            // All three resets go through NotificationHelper with this context: day 0, iteration
            // 1, and shown flags cleared.
            NotificationHelper.setCurrentDay(0, this);
            NotificationHelper.setIteration(1, this);
            NotificationHelper.resetShownFlags(this);
            Toast.makeText(this, "Reset to day 0. Set iteration to 1.", Toast.LENGTH_SHORT).show();
        });

        btnShowNextNotification.setOnClickListener(v -> {
            Toast.makeText(this, "Force show next notification", Toast.LENGTH_SHORT).show();
            showNextNotification();
        });

        startChecker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopChecker();
    }

    private void stopChecker() {
        // Does nothing if the reader was never created or has already finished.
        if (checkerThread == null) return;
        if (!checkerThread.isAlive()) return;
        // Clearing running ends the loop after its current pass; interrupt wakes Thread.sleep or
        // makes readLine throw InterruptedException, and either one leaves run through its catch.
        checkerThread.stopReading();
        checkerThread.interrupt();
    }

    private void startChecker() {
        // A Thread can be started only once, so a reader that has finished is replaced by a new
        // instance before start.
        if (checkerThread == null || !checkerThread.isAlive()) {
            checkerThread = new LogcatReader(logHandler);
        }
        checkerThread.start();
    }


    private void showNextNotification() {
        WaveNotification notification = NotificationHelper.selectNextNotification(this);
        // If selectNextNotification returns null or an empty notification, nothing is shown.
        if (notification != null && !notification.isEmpty()) {
            Intent intent = new Intent(this, InvisibleActivity.class);
            intent.putExtra("extra_notification_data", notification);
            // NEW_TASK starts InvisibleActivity in a new task and carries the notification as
            // extra_notification_data.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private static class LogcatReader extends Thread {
        private boolean running;
        private Handler handler;
        LogcatReader(Handler handler) {
            super();
            this.handler = handler;
        }

        void stopReading() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            running = true;
            try {
                // Reads logcat in tag format, shows the four named tags at debug level and
                // silences every other tag with *:S.
                Process process = Runtime.getRuntime().exec("logcat -v tag WaveNotifsChecker:D WaveNotificationsHelper:D InvisibleActivity:D ControlPanelNotif:D *:S");
                BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                Pattern.compile("com\\.privolor", 0);
                // Each pass posts one full line and then sleeps 200 ms, so at most about five
                // lines per second reach the UI.
                while (running) {
                    String line = readLine(in);
                    Message m = handler.obtainMessage();
                    m.obj = line;
                    handler.sendMessage(m);
                    Thread.sleep(200);
                }
            } catch (Exception e) {
            }
        }


        //Reads characters as they become available, as opposed to readLine which blocks until a whole line can be read
        private String readLine(BufferedReader reader) throws IOException, InterruptedException {
            int letter = -1;
            Matcher m = null;
            StringBuilder buffer = null;
            // matches() needs the whole buffer to be one line plus its terminator; for example
            // "abc\n" matches with group 1 "abc".
            Pattern pattern = Pattern.compile("^(.*)(\\r\\n|\\r|\\n)");

            boolean hasLetters = true;

            buffer = new StringBuilder();
            do {
                letter = -1;
                // read() is called only when ready() says a character is waiting; otherwise letter
                // stays -1 and the loop checks again without blocking.
                if (reader.ready()) {
                    letter = reader.read();
                }

                if (letter > -1)
                    buffer.append((char) letter);

                m = pattern.matcher(buffer.toString());
                // Thread.interrupted() also clears the flag, and the interrupt comes back to run
                // as the InterruptedException thrown below.
                if (Thread.interrupted()) {
                    hasLetters = false;
                    break;
                }

            } while (!(m.matches()));
            if (!hasLetters) {
                throw new InterruptedException();
            }

            // Returns the line text without its terminator.
            String ret = m.matches() ? m.group(1) : "";

            return ret;
        }
    }
}
