/*
 * Lets the user pick a clip of 1 to 10 seconds from a video whose URI is read from default shared
 * preferences, then saves the clip bounds and the video size and posts the processing screen on
 * the bus. The video plays muted and looped inside a visible window of at most 30 seconds that
 * starts at videoOffset, and the range seek bar and the selected bounds are measured relative to
 * that window. Pushing a seek bar thumb or a dragged range against either edge starts a ticker
 * that scrolls the window through a longer video. The seek bar and touch listeners and all three
 * tickers are built in the prepared callback, and stopTickers clears pending ticks before they are
 * rebuilt and when the view is destroyed.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.ad.AdManager;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.BusUtils;
import com.privolor.utils.DisplayUtils;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class FragmentCustomVideoEditor extends BaseFragment implements TitleProvider {
    CustomMainViewModel viewModel;

    private ImageButton processButton;
    private VideoView videoView;
    private RangeSeekBar rangeSeekBar;
    private TextView startPosLabel;
    private TextView endPosLabel;
    private FrameLayout rullersLayout;
    private View ruller1;
    private View ruller2;

    private Uri inputUri;
    private int videoWidth;
    private int videoHeight;
    /**
     * Absolute start in ms of the visible window; the start ticker keeps it at or above 0 and the
     * end ticker keeps videoOffset + videoLimit at or below videoDuration.
     */
    private int videoOffset;
    /**
     * Length in ms of the visible window and the value range of the seek bar: the video duration
     * capped at 30000.
     */
    private int videoLimit;
    private int videoDuration;
    /**
     * Selected bounds relative to the window, so the absolute clip is videoOffset plus these; the
     * seek bar listener keeps the span between 1000 and 10000 ms.
     */
    private int selectedMinMs;
    private int selectedMaxMs;

    private Handler uiHandler;
    private Runnable uiTicker;
    private Handler startHandler;
    private Runnable startTicker;
    /**
     * Start ticker speed in ms of video per second; touches and moves away from the edge reset it
     * to 8000, and each tick raises it.
     */
    private long startSpeed;
    private long startLastTick;
    private Handler endHandler;
    private Runnable endTicker;
    private long endSpeed;
    private long endLastTick;
    /**
     * Holds a position already converted to ms of the window, not pixels, so move deltas come out
     * in ms.
     */
    private int lastTouchX;
    private boolean isRangeDragging;
    private boolean isSeekBarTouched;

    @Override
    public int getLayoutId() {
        // The config flag picks between two layouts, which must both contain every view id looked
        // up in onCreateView.
        return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_video_editor_redesign : R.layout.fragment_custom_video_editor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is scoped to the activity, so its action live data is shared with other
        // screens there, while the observer follows this fragment's lifecycle.
        viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
        viewModel.getActionLiveData().observe(this, nextActionObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        videoView = root.findViewById(R.id.videoView);
        rangeSeekBar = root.findViewById(R.id.rangeSeekBar);
        startPosLabel = root.findViewById(R.id.videoStartPos);
        endPosLabel = root.findViewById(R.id.videoEndPos);
        processButton = root.findViewById(R.id.customVideoProcessButton);
        rullersLayout = root.findViewById(R.id.rullersLayout);
        ruller1 = root.findViewById(R.id.ruller1);
        ruller2 = root.findViewById(R.id.ruller2);

        processButton.setOnClickListener((v) -> {
            // Ad-free users go straight to processing; otherwise the request goes through the view
            // model, and openVideoProcessing runs only once the observer sees PROCESS_VIDEO.
            if (AdManager.isAdFreeEnabled(getContext())) {
                openVideoProcessing();
            } else {
                viewModel.processVideo();
            }
        });

        setupVideo();

        return root;
    }

    /**
     * Places each label over its thumb and shows the absolute time in whole seconds; it reads the
     * root view width, so it must run after layout.
     */
    public void updateTimeLabels() {
        float padSize = DisplayUtils.dpToPx(18, getContext());
        float labelSize = DisplayUtils.dpToPx(22, getContext());
        float usableWidth = getView().getWidth() - padSize - labelSize;

        // Example: usable width 900 px, limit 30000, selectedMinMs 10000 gives padSize + 300; with
        // offset 45000 the text is (45000 + 10000) / 1000 = "55".
        startPosLabel.setX(padSize + usableWidth * selectedMinMs / videoLimit);
        startPosLabel.setText(Integer.toString((videoOffset + selectedMinMs) / 1000));

        endPosLabel.setX(padSize + usableWidth * selectedMaxMs / videoLimit);
        endPosLabel.setText(Integer.toString((videoOffset + selectedMaxMs) / 1000));
    }

    public void updateRullers() {
        // Shifts the two ruler strips by the fraction of a window that videoOffset has scrolled,
        // so the ticks seem to move with the video.
        float normalizedWidth = ((float) (videoOffset % videoLimit)) / videoLimit;
        int rullerWidth = (int) (ruller1.getWidth() * normalizedWidth);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ruller1.getLayoutParams();
        // Example: limit 30000, offset 45000 gives 15000 / 30000 = 0.5; with a 600 px ruler,
        // ruller1 shifts 300 px left and ruller2 starts 300 px to its right.
        params.setMargins(-rullerWidth, 0, rullerWidth, 0);
        ruller1.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) ruller2.getLayoutParams();
        params.setMargins(ruller1.getWidth() - rullerWidth, 0, -ruller1.getWidth() + rullerWidth, 0);
        ruller2.setLayoutParams(params);
    }

    public void setupVideo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The URI is the one saveUriAndOpen stores with commit before posting this screen.
        inputUri = Uri.parse(prefs.getString("custom_video_input_uri", ""));

        videoView.setVideoURI(inputUri);
        videoView.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                videoWidth = mediaPlayer.getVideoWidth();
                videoHeight = mediaPlayer.getVideoHeight();
                // A later prepare with the same duration keeps the current offset and selection
                // instead of resetting them.
                boolean reprepared = videoLimit > 0 && videoDuration == mediaPlayer.getDuration();
                videoDuration = mediaPlayer.getDuration();
                // Clears ticks from an earlier prepare so the tickers rebuilt below are not posted
                // twice.
                stopTickers();

                if (!reprepared) {
                    videoOffset = 0;
                }
                videoLimit = videoDuration > 30000 ? 30000 : videoDuration;
                if (!reprepared) {
                    selectedMinMs = 0;
                    selectedMaxMs = videoLimit;
                    // Longer windows start with a centered 10 second selection; for example a
                    // 30000 ms limit gives 10000..20000, while a window of 10 seconds or less is
                    // selected whole.
                    if (videoLimit > 10 * 1000) {
                        selectedMinMs = (videoLimit - 10 * 1000) / 2;
                        selectedMaxMs = (videoLimit + 10 * 1000) / 2;
                    }
                }

                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(0, 0);

                rangeSeekBar.setRangeValues(0, videoLimit);
                rangeSeekBar.setSelectedMinValue(selectedMinMs);
                rangeSeekBar.setSelectedMaxValue(selectedMaxMs);

                updateTimeLabels();

                updateRullers();

                rangeSeekBar.setNotifyWhileDragging(true);
                rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                        // Both flags compare against values stored before this call: maxChanged is
                        // true when the max thumb did not move, which is when the min thumb did,
                        // and minChanged is the reverse.
                        boolean maxChanged = maxValue == selectedMaxMs;
                        boolean minChanged = minValue == selectedMinMs;

                        if (maxChanged) {
                            selectedMinMs = minValue;
                            // Example: stored max 20000 and the min thumb dragged to 5000 gives a
                            // 15000 span, so max is pulled down to 15000; at 19500 the span is
                            // 500, so min is pushed back to 19000.
                            if (selectedMaxMs - selectedMinMs > 10 * 1000) {
                                selectedMaxMs = selectedMinMs + 10 * 1000;
                                rangeSeekBar.setSelectedMaxValue(selectedMaxMs);
                            } else if (selectedMaxMs - selectedMinMs < 1 * 1000) {
                                selectedMinMs = selectedMaxMs - 1 * 1000;
                                rangeSeekBar.setSelectedMinValue(selectedMinMs);
                            }

                            startHandler.removeCallbacks(startTicker);
                            // A min thumb held at the left edge scrolls the window earlier;
                            // removing the pending tick first keeps a single chain running.
                            if (isSeekBarTouched && selectedMinMs == 0) {
                                startLastTick = System.currentTimeMillis();
                                startHandler.postDelayed(startTicker, 10);
                            } else {
                                startSpeed = 8 * 1000;
                            }
                        }

                        if (minChanged) {
                            selectedMaxMs = maxValue;
                            if (selectedMaxMs - selectedMinMs > 10 * 1000) {
                                selectedMinMs = selectedMaxMs - 10 * 1000;
                                rangeSeekBar.setSelectedMinValue(selectedMinMs);
                            } else if (selectedMaxMs - selectedMinMs < 1 * 1000) {
                                selectedMaxMs = selectedMinMs + 1 * 1000;
                                rangeSeekBar.setSelectedMaxValue(selectedMaxMs);
                            }

                            endHandler.removeCallbacks(endTicker);
                            if (isSeekBarTouched && selectedMaxMs == videoLimit) {
                                endLastTick = System.currentTimeMillis();
                                endHandler.postDelayed(endTicker, 10);
                            } else {
                                endSpeed = 8 * 1000;
                            }
                        }

                        updateTimeLabels();

                        // Seeking to the new start lets the preview show the chosen frame at once.
                        videoView.seekTo(videoOffset + selectedMinMs);
                    }
                });
                rangeSeekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Each new touch restarts scrolling at the base speed; returning false
                        // leaves the event for the seek bar to handle.
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                            isSeekBarTouched = true;
                            startSpeed = 8 * 1000;
                            endSpeed = 8 * 1000;
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                            isSeekBarTouched = false;
                        }
                        return false;
                    }
                });

                // Dragging inside the selected range moves the whole range
                rullersLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                            // Converts the touch x to ms on the window scale, as the seek bar
                            // uses.
                            int touchX = (int) (event.getX() / rullersLayout.getWidth() * videoLimit);
                            // Half the width difference between the root view and the ruler
                            // layout, converted to ms, shrinks the grab zone on both sides of the
                            // selection.
                            int extra = ((getView().getWidth() - rullersLayout.getWidth()) / 2);
                            extra = (int) ((float) extra / rullersLayout.getWidth() * videoLimit);
                            if (touchX >= selectedMinMs + extra && touchX <= selectedMaxMs - extra) {
                                isRangeDragging = true;
                                lastTouchX = touchX;
                                // Returning true on down is what makes later move and up events
                                // arrive here.
                                return true;
                            } else {
                                return false;
                            }
                        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                            isRangeDragging = false;

                            startHandler.removeCallbacks(startTicker);
                            endHandler.removeCallbacks(endTicker);
                        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                            if (isRangeDragging) {
                                int touchX = (int) (event.getX() / rullersLayout.getWidth() * videoLimit);
                                int pos = touchX - lastTouchX;

                                // Moves under 100 ms while pinned at an edge are dropped without
                                // updating lastTouchX, so they add up until the drag passes that
                                // threshold.
                                if ((selectedMinMs == 0 && pos > 0 && pos < 100)
                                        || (selectedMaxMs == videoLimit && pos < 0 && pos > -100)) {
                                    return false;
                                }
                                // Both bounds move by the same delta, and the clamps below shift
                                // the other bound too, so a range drag never changes the
                                // selection's length.
                                selectedMinMs += pos;
                                selectedMaxMs += pos;

                                startHandler.removeCallbacks(startTicker);
                                if (selectedMinMs <= 0) {
                                    selectedMaxMs += -selectedMinMs;
                                    selectedMinMs = 0;

                                    startLastTick = System.currentTimeMillis();
                                    startHandler.postDelayed(startTicker, 10);
                                } else {
                                    startSpeed = 8 * 1000;
                                }
                                endHandler.removeCallbacks(endTicker);
                                if (selectedMaxMs >= videoLimit) {
                                    // Example: limit 30000, max moved to 31200 and min to 21200;
                                    // both shift back 1200 to 20000..30000 and the end ticker
                                    // starts.
                                    selectedMinMs -= selectedMaxMs - videoLimit;
                                    selectedMaxMs = videoLimit;

                                    endLastTick = System.currentTimeMillis();
                                    endHandler.postDelayed(endTicker, 10);
                                } else {
                                    endSpeed = 8 * 1000;
                                }

                                rangeSeekBar.setSelectedMinValue(selectedMinMs);
                                rangeSeekBar.setSelectedMaxValue(selectedMaxMs);

                                updateTimeLabels();

                                videoView.seekTo(videoOffset + selectedMinMs);

                                // Updated only after the move is applied, so the next delta is
                                // measured from here.
                                lastTouchX = touchX;
                            }
                        }

                        return false;
                    }
                });

                startLastTick = System.currentTimeMillis();
                // Handlers are created after the listeners that use them, which cannot fire until
                // this callback returns on the main thread.
                startHandler = new Handler();
                // Scrolls the visible window toward the start of the video, accelerating over time
                startTicker = new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        // Seconds since the previous tick, so the scroll rate does not depend on
                        // how late a tick runs.
                        float delta = ((float) (now - startLastTick)) / 1000;
                        startLastTick = now;
                        startSpeed += 5 * 1000 * delta;

                        // Example: speed 8000 and a 10 ms gap give speed 8050 and a step of 80.5
                        // ms.
                        float pos = startSpeed * delta;
                        videoOffset -= pos;
                        if (videoOffset < 0) {
                            // Reduces the step by the overshoot so the selection below moves only
                            // as far as the window did.
                            pos -= 0 - videoOffset;
                            videoOffset = 0;
                        }

                        if (!isRangeDragging) {
                            // When the window moves earlier, the max thumb moves right by the same
                            // ms so the selected end keeps its absolute time, within the 10 second
                            // cap.
                            selectedMaxMs += pos;
                            if (selectedMaxMs - selectedMinMs > 10 * 1000) {
                                selectedMaxMs = selectedMinMs + 10 * 1000;
                            }
                            rangeSeekBar.setSelectedMaxValue(selectedMaxMs);
                        }

                        updateTimeLabels();

                        updateRullers();

                        videoView.seekTo(videoOffset + selectedMinMs);

                        // Reposts itself every 10 ms until removeCallbacks stops it.
                        startHandler.postDelayed(startTicker, 10);
                    }
                };

                endHandler = new Handler();
                // Scrolls the visible window toward the end of the video, accelerating over time
                endTicker = new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        float delta = ((float) (now - endLastTick)) / 1000;
                        endLastTick = now;
                        endSpeed += 5 * 1000 * delta;

                        float pos = endSpeed * delta;
                        videoOffset += pos;
                        // Stops the window at the video's end and trims the step by the overshoot.
                        if (videoOffset + videoLimit > videoDuration) {
                            pos -= videoOffset + videoLimit - videoDuration;
                            videoOffset = videoDuration - videoLimit;
                        }

                        if (!isRangeDragging) {
                            // When the window moves later, the min thumb moves left by the same ms
                            // so the selected start keeps its absolute time, within the 10 second
                            // cap.
                            selectedMinMs -= pos;
                            if (selectedMaxMs - selectedMinMs > 10 * 1000) {
                                selectedMinMs = selectedMaxMs - 10 * 1000;
                            }
                            rangeSeekBar.setSelectedMinValue(selectedMinMs);
                        }

                        updateTimeLabels();

                        updateRullers();

                        videoView.seekTo(videoOffset + selectedMinMs);

                        endHandler.postDelayed(endTicker, 10);
                    }
                };

                uiHandler = new Handler();
                uiTicker = new Runnable() {
                    @Override
                    public void run() {
                        // Checked every 100 ms: playback past the selected end jumps back to the
                        // selected start, so only the clip loops.
                        if (videoView.getCurrentPosition() >= videoOffset + selectedMaxMs) {
                            videoView.seekTo(videoOffset + selectedMinMs);
                        }
                        uiHandler.postDelayed(uiTicker, 100);
                    }
                };
                uiHandler.postDelayed(uiTicker, 100);
            }
        });
    }

    private final Observer<CustomMainViewModel.UserAction> nextActionObserver = new Observer<CustomMainViewModel.UserAction>() {
        @Override
        public void onChanged(CustomMainViewModel.UserAction next) {
            // The live data can hold null, which means there is no action to run.
            if (next == null) {
                return;
            }
            switch (next) {
                case PROCESS_VIDEO:
                    openVideoProcessing();
                    break;
                default:
                    break;
            }
        }
    };

    public static void saveUriAndOpen(Context context, String uri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the URI is stored before the posted screen reads it.
        editor.putString("custom_video_input_uri", uri).commit();

        BusUtils.getBus().post(Screen.CustomVideoEditor);
    }

    public void openVideoProcessing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        // Stores absolute positions, offset plus the relative bounds, so the processing screen
        // does not depend on the window.
        editor.putInt("custom_video_start_pos", videoOffset + selectedMinMs)
                .putInt("custom_video_end_pos", videoOffset + selectedMaxMs)
                .putInt("custom_video_width", videoWidth)
                .putInt("custom_video_height", videoHeight)
                .apply();

        BusUtils.getBus().post(Screen.CustomVideoProcessing);
    }

    @Override
    public void onDestroyView() {
        stopTickers();
        super.onDestroyView();
    }

    private void stopTickers() {
        // Handlers are created only in the prepared callback, so they may still be null here.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(uiTicker);
        }
        if (startHandler != null) {
            startHandler.removeCallbacks(startTicker);
        }
        if (endHandler != null) {
            endHandler.removeCallbacks(endTicker);
        }
    }

    @Override
    public String provideTitle(Context context) {
        // An empty title is returned for this screen.
        return "";
    }
}
