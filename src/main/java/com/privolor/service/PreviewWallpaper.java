/*
 * Shows one still image as a wallpaper preview. The constructor picks wallpaper_edited.png if it
 * exists in the folder, otherwise previewLW.jpg. create sets up the batch, the camera and an
 * AssetManager that resolves names under the folder, then queues the load. render polls that
 * manager each frame until the texture arrives, and loadTexture then builds a sprite corrected for
 * the EXIF orientation. Each frame that is not paused draws the image centred and scaled. The
 * loading, ready and paused flags tie these steps together, and super.render runs every frame.
 */
package com.privolor.service;

import android.content.Context;
import android.media.ExifInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;


import java.io.File;

import org.json.JSONObject;

public class PreviewWallpaper extends BaseWallpaper {

    private SpriteBatch batch;
    private OrthographicCamera camera;
    private AssetManager assets;
    private boolean paused;
    private boolean loading;
    private boolean ready;
    /**
     * Created at field initialisation so the constructor can set fileName before create queues the
     * load.
     */
    private Picture picture = new Picture();

    PreviewWallpaper(String folder, JSONObject model, Context context) {
        super(folder, model, context);
        picture.fileName = "previewLW.jpg";
        // use the edited image instead if there is one
        try {
            // If this check throws, fileName keeps the previewLW.jpg default set just above.
            File fileEchoCheck = new File(folder + "/wallpaper_edited.png");
            if (fileEchoCheck.exists()) {
                picture.fileName = "wallpaper_edited.png";
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * width and height hold the size as displayed after orientation correction, so they may be
     * swapped relative to the texture.
     */
    private class Picture {
        Sprite sprite;
        String fileName;
        int width;
        int height;
    }

    private void loadTexture() {
        try {
            Texture t = assets.get(picture.fileName, Texture.class);
            picture.sprite = new Sprite(t);
            picture.width = t.getWidth();
            picture.height = t.getHeight();
            // Reads EXIF from the same folder/fileName path that the AssetManager resolver builds,
            // so the tag belongs to the loaded texture.
            androidx.exifinterface.media.ExifInterface exifReader = new androidx.exifinterface.media.ExifInterface(folder + "/" + picture.fileName);
            int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    picture.sprite.setFlip(true, false);
                    /* horizontal flip */
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    picture.sprite.rotate90(true);
                    picture.sprite.rotate90(true);
                    /* 180 */
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    picture.sprite.setFlip(false, true);
                    /* vertical flip */
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    picture.sprite.rotate90(true);
                    picture.sprite.setFlip(true, false);
                    /* 90 clockwise + horizontal flip */
                    picture.width = t.getHeight();
                    picture.height = t.getWidth();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    picture.sprite.rotate90(true);
                    /* 90 clockwise */
                    picture.width = t.getHeight();
                    picture.height = t.getWidth();
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    picture.sprite.rotate90(false);
                    picture.sprite.setFlip(true, false);
                    /* 90 counter-clockwise + horizontal flip */
                    picture.width = t.getHeight();
                    picture.height = t.getWidth();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    picture.sprite.rotate90(false);
                    /* -90 */
                    picture.width = t.getHeight();
                    picture.height = t.getWidth();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions are only printed. The flags below are still set, and drawPicture's own
            // catch covers a picture that was left without a sprite.
            e.printStackTrace();
        }

        // Clearing loading stops render from calling assets.update and loadTexture again.
        loading = false;
        ready = true;
    }

    @Override
    public void create() {
        super.create();
        batch = new SpriteBatch();


        // The screen-sized camera is centred at half its size, so world units equal pixels with
        // the origin at the bottom left, which matches the coordinates drawPicture computes.
        camera = new OrthographicCamera(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(camera.viewportWidth / 2, camera.viewportHeight / 2, 0);
        camera.update();
        viewport.setCamera(camera);

        // Adds the folder prefix unless the name already contains it, so previewLW.jpg resolves to
        // folder/previewLW.jpg as an absolute file.
        assets = new AssetManager(name -> {
            if (!name.contains(folder))
                name = folder + "/" + name;

            FileHandle fileHandle = Gdx.files.absolute(name);
            return fileHandle;
        });
        assets.setErrorListener((assetDescriptor, e) -> {
        });
        // The load is asynchronous, and it only progresses when render calls assets.update.
        assets.load(picture.fileName, Texture.class);
        loading = true;
    }

    @Override
    public void dispose() {
        // assets is only assigned in create, so it can still be null here.
        if (assets != null)
            assets.dispose();

        super.dispose();
    }

    @Override
    public void offsetChange(float xOffset, float yOffset, float xOffsetStep,
                             float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void pause() {
        super.pause();

        // Only the drawing block in render is skipped; asset polling and super.render continue.
        paused = true;
    }

    @Override
    public void previewStateChange(boolean isPreview) {
        super.previewStateChange(isPreview);

    }

    @Override
    public synchronized void render() {
        // update advances the queue and returns true once every queued asset is loaded.
        // Short-circuiting on loading stops polling after loadTexture.
        if (loading && assets.update()) {
            loadTexture();
        }
        if (!paused) {
            beginFrame();
            Gdx.gl.glClearColor(0f, 0f, 0f, 1);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            viewport.apply();
            camera.update();

            batch.setProjectionMatrix(camera.combined);
            batch.begin();
            // Before the texture is ready, the frame is still cleared and left black.
            if (ready) {
                drawPicture(picture);
            }
            batch.end();
            endFrame();
        }

        super.render();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        viewport.update(width, height);
        // apply(true) recentres the camera on the viewport's new world size.
        viewport.apply(true);
    }

    @Override
    public void resume() {
        super.resume();
        paused = false;
    }

    private void drawPicture(Picture picture) {
        try {
            float vw = Gdx.graphics.getWidth();
            float vh = Gdx.graphics.getHeight();

            float imageW, imageH;

            final float ratio = picture.width / (float) picture.height;

            // fit a landscape image into a portrait screen by width, otherwise by height
            if (ratio > 1.0f && vw / vh < 1.0f) {
                // A landscape image on a portrait screen fits by width. For 1600x1200 on
                // 1080x1920, the ratio is 1.333, the size is 1080x810, and y is (1920-810)/2 =
                // 555.
                imageW = vw;
                imageH = vw / ratio;
            } else {
                // Otherwise it fits by height and may overflow sideways. For 1200x1600 on
                // 1080x1920, the size is 1440x1920 and x is -180, so the sides fall off screen.
                imageH = vh;
                imageW = vh * ratio;
            }

            // Resets the tint to opaque white so the texture draws with its own colours.
            picture.sprite.setColor(1, 1, 1, 1);
            picture.sprite.setBounds((vw - imageW) / 2f, (vh - imageH) / 2f, imageW, imageH);
            picture.sprite.draw(batch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
