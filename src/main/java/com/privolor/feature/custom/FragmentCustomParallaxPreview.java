/*
 * Hosts a libGDX scene, built from a JSON object, inside a fragment and turns touches into edits
 * of one of its layers. newInstance stores the JSON as a string argument, and onCreateView parses
 * it back, builds the ParallaxView and attaches ParallaxTouchListener. One-finger drags move the
 * layer and pinches scale it. The target layer is the index returned by the parent fragment's
 * getLayerCount(), so the parent must be a FragmentCustomParallaxEditor. Pausing and resuming the
 * fragment pauses and resumes the scene.
 */
package com.privolor.feature.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.privolor.service.ParallaxView;

import org.json.JSONObject;

public class FragmentCustomParallaxPreview extends AndroidXFragmentApplication {

    private FragmentCustomParallaxEditor editor;

    public ParallaxView scene;

    public class ParallaxTouchListener implements
            View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
        private float lastX, lastY;
        private ScaleGestureDetector scaleDetector;
        private boolean scaling;

        public ParallaxTouchListener(Context context) {
            scaleDetector = new ScaleGestureDetector(context, this);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous scale event, so every call scales
            // the layer a little further rather than setting an absolute size.
            scene.scaleLayer(editor.getLayerCount(), detector.getScaleFactor());
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector sees each event before the switch, so the scaling flag is already
            // current when a move is handled.
            scaleDetector.onTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The anchor moves to a finger that stays down: if pointer 0 lifts, pointer 1
                    // is kept, otherwise pointer 0. Without this, the next move would jump by the
                    // distance between the two fingers.
                    int keep = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(keep);
                    lastY = event.getY(keep);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!scaling) {
                        // The vertical delta is inverted because screen y grows downward. A finger
                        // moving from y=500 to y=480 gives +20.
                        scene.offsetLayer(editor.getLayerCount(), event.getX() - lastX, lastY - event.getY());
                    }
                    // The anchor is updated during a pinch too, so a drag that follows it starts
                    // from the current position.
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
            }

            // Returning true consumes every event, so this view keeps receiving the rest of each
            // gesture.
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String jsonStr = getArguments().getString("json_object");
        try {
            JSONObject obj = new JSONObject(jsonStr);
            scene = new ParallaxView("", obj, getContext());
            editor = (FragmentCustomParallaxEditor) getParentFragment();
            View view = this.initializeForView(scene);
            view.setOnTouchListener(new ParallaxTouchListener(getContext()));
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when parsing or setup threw, which leaves the fragment without a view.
        return null;
    }

    @Override
    public void onPause() {
        // scene stays null if onCreateView failed.
        if (scene != null) {
            scene.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (scene != null) {
            scene.resume();
        }
        super.onResume();
    }

    public static FragmentCustomParallaxPreview newInstance(JSONObject jsonObject) {
        FragmentCustomParallaxPreview fragment = new FragmentCustomParallaxPreview();
        Bundle bundle = new Bundle();
        bundle.putString("json_object", jsonObject.toString());
        fragment.setArguments(bundle);
        return fragment;
    }
}
