// Stand-in for ExoPlayer 2.9's com.google.android.exoplayer2.ui.PlayerView. Like the real view it
// inflates the layout named by its player_layout_id attribute (or, without one, builds the
// default content frame and shutter), finds the children by their exo_* ids, puts a SurfaceView at
// the bottom of exo_content_frame and hands that surface to the player set on it. The stand-in
// player renders no frame, so the shutter stays up. There are no playback controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerView extends FrameLayout {
    private final AspectRatioFrameLayout contentFrame;
    private final View shutterView;
    private final SurfaceView surfaceView;
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int playerLayoutId = 0;
        // Only player_layout_id is read, by plain attribute name; resize_mode, surface_type,
        // use_controller and the other PlayerView attributes are ignored here, unlike ExoPlayer,
        // which reads them as styled attributes.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("player_layout_id".equals(attrs.getAttributeName(i))) {
                playerLayoutId = attrs.getAttributeResourceValue(i, 0);
            }
        }
        if (playerLayoutId != 0) {
            LayoutInflater.from(context).inflate(playerLayoutId, this);
            contentFrame = findViewById(idNamed("exo_content_frame"));
            shutterView = findViewById(idNamed("exo_shutter"));
        } else {
            contentFrame = new AspectRatioFrameLayout(context);
            contentFrame.setId(idNamed("exo_content_frame"));
            shutterView = new View(context);
            shutterView.setId(idNamed("exo_shutter"));
            shutterView.setBackgroundColor(Color.BLACK);
            contentFrame.addView(shutterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (contentFrame != null) {
            surfaceView = new SurfaceView(context);
            contentFrame.addView(surfaceView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            surfaceView = null;
        }
    }

    private int idNamed(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id != 0 ? id : View.NO_ID;
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player instanceof SimpleExoPlayer) {
            ((SimpleExoPlayer) this.player).setVideoSurfaceView(null);
        }
        this.player = player;
        if (player instanceof SimpleExoPlayer && surfaceView != null) {
            ((SimpleExoPlayer) player).setVideoSurfaceView(surfaceView);
        }
    }

    public Player getPlayer() {
        return player;
    }

    public void setUseController(boolean useController) {
        // Only stored; there is no controller to show or hide, while ExoPlayer's view builds one
        // when this is true.
        this.useController = useController;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setShutterBackgroundColor(int color) {
        if (shutterView != null) shutterView.setBackgroundColor(color);
    }
}
