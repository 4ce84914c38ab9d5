/*
 * Draws a live-wallpaper scene in one of two ways: as flat textured rectangles placed at different
 * depths, or as loaded 3D models lit by ambient and optional directional light. Both ways tilt the
 * view in response to the gyroscope, the accelerometer or touch. parseConfig fills the layer and
 * model lists from JSON. create builds the camera, batch and asset manager, and resetAndLoad
 * queues the files. render polls loading until buildLayers creates the instances, then each frame
 * smoothAngles moves angleX and angleY toward the target angles that the input handlers set.
 * addRotationX and addRotationY clamp each change and call updateCamera, which rebuilds the camera
 * from the absolute angles.
 */
package com.privolor.service;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.model.Animation;
import com.badlogic.gdx.graphics.g3d.utils.AnimationController;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;

import com.privolor.logging.CrashReporter;

import androidx.exifinterface.media.ExifInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Parallax view.
 */
public class ParallaxView extends BaseWallpaper implements SensorEventListener {

	/**
	 * Angles are in degrees, as Matrix4.rotate and rotateAround take them; cameraZ and
	 * cameraPivotZ hold the negated config values; touchX and touchY are the last touch baseline
	 * in pixels; maxGyroX and maxGyroY are the sensor angles that map onto the full maxRotation
	 * range.
	 */
	private float								cameraZ, cameraPivotZ, maxRotationX, maxRotationY, touchX, touchY,

												targetAngleX, targetAngleY, maxGyroX, maxGyroY, fieldOfView;

	/**
	 * lastInputTime is wall-clock milliseconds that drive the 2000 ms idle recentering;
	 * lastSensorTime is the nanosecond timestamp of the previous gyro event, where 0 means no
	 * previous event.
	 */
	private long								lastInputTime, lastSensorTime;

	/**
	 * loading stays true from resetAndLoad until buildLayers finishes; landscape swaps the two
	 * sensor axes.
	 */
	private boolean								loading, paused, parallax3mode, landscape = false;

	private AssetManager								assets;

	private Environment							environment;

	private ModelBatch							modelBatch;

	private PerspectiveCamera						camera;

	/**
	 * Gyroscope if present, otherwise accelerometer; null means touch drives rotation instead.
	 */
	private Sensor										sensor;

	// "renderables" of current scene.
	private ArrayList<LayerEntry>		layers;

	// models for 3d parallax – each entry = one model
	private ArrayList<ModelEntry>				models;

	// light paramaters or 3D parallax.
	private Vector3								light_pos, light_dest;

	private SensorManager						sensorManager;

	// values of rotation angle.
	private float								angleY, angleX;

	/**
	 * Low-pass filtered accelerometer vector, starting at zero.
	 */
	private float[]								smoothedAccel		= new float[3];

	/**
	 * Angles from the last accelerometer sample that was accepted as a rotation step; the
	 * accelerometer path measures rotation against these.
	 */
	private double								previousRoll		= 0;

	private double previousPitch = 0;

	/**
	 * Creates new parallax wallpaper.
	 * 
	 * @param basePath
	 *            Path to load custom graphics from.
	 * @param model
	 *            Scene description JSON.
	 * @param ctx
	 *            Context to obtain the sensor service from.
	 */
	public ParallaxView(final String basePath, JSONObject model, Context ctx) {

		super(basePath, model, ctx);

		// Config is parsed first so that the mode, camera and limits are set before create runs.
		parseConfig(model);

		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

		// The gyroscope wins when both sensors exist, because this check comes first.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		} else if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	/**
	 * <p>
	 * Slides view smoothly to requested angle or in which way the view was
	 * tilted.
	 * </p>
	 * 
	 * @param delta
	 *            frame time in seconds.
	 */
	private void smoothAngles(float delta) {

		// if there was no input for a while, just restore the view to center.
		if ( (System.currentTimeMillis() - lastInputTime) > 2000) {

			// Idle recentering runs at maxRotationX degrees per second: with maxRotationX 10 and
			// delta 0.016, each frame moves 0.16 degrees, so an angle of 5 returns to 0 in about
			// 31 frames.
			float dx = maxRotationX * 1 * delta;
			// When the remaining angle is smaller than one step, it snaps to zero instead of
			// overshooting past the centre.
			if (Math.abs(angleX) - dx > 0) {
				addRotationX( (angleX) > 0 ? -dx : dx);
			} else {
				addRotationX(-angleX);
			}
			// The target follows the recentred angle, so later input continues from here and does
			// not jump back.
			targetAngleX = angleX;

			float dy = maxRotationY * 1 * delta;
			if (Math.abs(angleY) - dy > 0) {
				addRotationY( (angleY) > 0 ? -dy : dy);
			} else {
				addRotationY(-angleY);
			}
			targetAngleY = angleY;

		} else {

			// if the view is not in the target position.
			if (angleX != targetAngleX) {
				// Active approach runs at 100 times maxRotation per second. With maxRotationX 10
				// and delta 0.016 a step is 16 degrees, so a target of 5 from 0 gives 0+16-5 = 11
				// > 0 and snaps in one frame.
				float dx = 100 * (targetAngleX > angleX ? 1 : -1) * maxRotationX * delta;
				// Multiplying by the direction sign makes the test mean "this step would pass the
				// target" for either direction of travel.
				if ( (targetAngleX > angleX ? 1 : -1) * (angleX + dx - targetAngleX) > 0) {
					// if next smooth step will be the last. set target
					// position.
					addRotationX(targetAngleX - angleX);
				} else {
					addRotationX(dx);
				}
				// Refreshing the input time keeps the idle recentering from starting while the
				// view is still converging.
				lastInputTime = System.currentTimeMillis();
			}
			// if the view is not in the target position.
			if (angleY != targetAngleY) {
				float dy = 100 * (targetAngleY > angleY ? 1 : -1) * maxRotationY * delta;
				if ( (targetAngleY > angleY ? 1 : -1) * (angleY + dy - targetAngleY) > 0) {
					// if next smooth step will be the last. set target
					// position.
					addRotationY(targetAngleY - angleY);
				} else {
					addRotationY(dy);
				}
				lastInputTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Applies scene rotation to main camera according to current rotation
	 * vector.
	 */
	private synchronized void updateCamera() {
		// addRotationX and addRotationY can run before create has made the camera.
		if (camera == null)
			return;
		// let's calculate compound rotation matrix for X and Y.

		Matrix4 rotMatrix = new Matrix4();
		rotMatrix.idt();
		// Translate to the pivot, rotate, translate back: this rotates about the point
		// (0,0,cameraPivotZ), not the origin. angleY turns about the X axis and angleX about the Y
		// axis.
		rotMatrix.translate(0, 0, cameraPivotZ);
		rotMatrix.rotate(1, 0, 0, angleY);
		rotMatrix.rotate(0, 1, 0, angleX);
		rotMatrix.translate(0, 0, -cameraPivotZ);

		LayerEntry r;
		// apply it
		for (Iterator<LayerEntry> it = layers.iterator(); it.hasNext();) {
			r = it.next();
			// Steady layers get the same pivot rotation as the camera, so they move with the view
			// rather than with the world.
			if (r.steady && r.instance != null) {
				// The layer transform is reset from its stored parameters first; without that, the
				// rotation would pile up on every call.
				applyLayerTransform(r);
				r.instance.transform.mulLeft(rotMatrix);
			}
		}

		// The camera returns to its base pose each time and is then rotated by the absolute
		// angles, so angleX and angleY are totals, not per-call increments.
		camera.position.set(0, 0, cameraZ);
		camera.lookAt(0, 0, cameraPivotZ);

		camera.rotateAround( (new Vector3(0, 0, cameraPivotZ)), (new Vector3(0, 1, 0)), angleX);

		camera.rotateAround( (new Vector3(0, 0, cameraPivotZ)), (new Vector3(1, 0, 0)), angleY);
		camera.update();
	}

	/**
	 * Obtains textures from loaded assets, builds and places plane models in
	 * space.
	 */
	private void buildLayers() {

		if (parallax3mode) {

			for (ModelEntry modelEntry : models) {

				// Models that failed to load are skipped, because the error listener set in create
				// swallows load failures.
				if (!assets.isLoaded(modelEntry.fileName, Model.class))
					continue;
				modelEntry.modelInstance = new ModelInstance(assets.get(modelEntry.fileName, Model.class));

				for (Material material : modelEntry.modelInstance.materials) {
					// Alpha test and blending let transparent texels show what lies behind.
					material.set(FloatAttribute.createAlphaTest(0f), new BlendingAttribute());
				}

				modelEntry.animationController = new AnimationController(modelEntry.modelInstance);

				Array<Animation> animations = modelEntry.modelInstance.animations;

				if (animations.size > 0) {
					// A loop count of -1 plays the first animation continuously.
					modelEntry.animationController.setAnimation(modelEntry.modelInstance.animations.get(0).id, -1);
				}
			}

		} else {

			for (LayerEntry layer : layers) {

				// Each layer has its own try, so one missing or broken texture is logged and the
				// remaining layers are still built.
				try {
					layer.texture = assets.get(layer.fileName, Texture.class);
					// Half sizes centre the rectangle on the origin at one world unit per texel; a
					// 1024x512 texture spans x from -512 to 512 and y from -256 to 256.
					float w = layer.texture.getWidth() / 2f;
					float h = layer.texture.getHeight() / 2f;
					Material m = new Material(TextureAttribute.createDiffuse(layer.texture));
					m.set(FloatAttribute.createAlphaTest(0f), new BlendingAttribute());
					long fl = Usage.Position | Usage.TextureCoordinates;
					ModelBuilder builder = new ModelBuilder();
					Model model = builder.createRect(
						-w, -h, 0,
						w, -h, 0,
						w, h, 0,
						-w, h, 0,
						0, 0, 1, m, fl);
					layer.instance = new ModelInstance(model);
					// orient texture.
					layer.orientation = new Matrix4();
					try {
						// EXIF orientation is read from the image file itself and stored as a
						// matrix that applyLayerTransform appends.
						ExifInterface reader = new ExifInterface(mBasePath + "/" + layer.fileName);
						int orientation = reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

						switch (orientation) {
							case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: // Top right
								layer.orientation.scale(1, -1, 1);
								break;
							case ExifInterface.ORIENTATION_ROTATE_180: // Bottom right
								layer.orientation.rotate(0, 0, 1, 180);
								break;
							case ExifInterface.ORIENTATION_FLIP_VERTICAL: // Bottom left
								layer.orientation.rotate(0, 0, 1, 180);
								layer.orientation.scale(1, -1, 1);
								break;
							case ExifInterface.ORIENTATION_TRANSPOSE: // Left top
								layer.orientation.rotate(0, 0, 1, -90);
								layer.orientation.scale(1, -1, 1);
								break;
							case ExifInterface.ORIENTATION_ROTATE_90: // Right top
								layer.orientation.rotate(0, 0, 1, -90);
								break;
							case ExifInterface.ORIENTATION_TRANSVERSE: // Right bottom
								layer.orientation.rotate(0, 0, 1, 90);
								layer.orientation.scale(1, -1, 1);
								break;
							case ExifInterface.ORIENTATION_ROTATE_270: // Left bottom
								layer.orientation.rotate(0, 0, 1, 90);
								break;
							case ExifInterface.ORIENTATION_NORMAL: // Top left
							default:
								break;
						}
					} catch (Exception e) {
					}
					applyLayerTransform(layer);
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		}

		// Loading ends even if some layers failed; those keep a null instance, and render and
		// updateCamera skip them.
		loading = false;
	}

	private void registerSensor() {

		if (sensor != null) {
			// Unregistering first means the calls from both create and resume leave a single
			// registration.
			sensorManager.unregisterListener(this);
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	/**
	 * Extract parameters from current model. Fills in rendered layers list.
	 * 
	 * @param model model to process.
	 */
	synchronized public void parseConfig(JSONObject model) {

		// reset internal parameters/structs.

		layers = new ArrayList<LayerEntry>();
		// Both lists are replaced, so any instances built earlier are dropped; resetAndLoad must
		// run again to load the new files.
		models = new ArrayList<ModelEntry>();
		try {
			// Only the type "parallax3d" selects the model path; any other type uses layers.
			parallax3mode = model.getString("type").equals("parallax3d");
			JSONObject config = model.getJSONObject("config");

			if (parallax3mode) {

				if (config.has("model")) {
					JSONObject mconfig = config.getJSONObject("model");

					if (mconfig.has("filenames")) {

						JSONArray array = mconfig.getJSONArray("filenames");

						for (int i = 0; i < array.length(); i++) {
							ModelEntry m = new ModelEntry();
							m.fileName = array.getString(i);
							models.add(m);
						}
					}
				}
				if (config.has("light")) {
					JSONObject l = config.getJSONObject("light");
					if (l.has("pos")) {
						JSONArray p = l.getJSONArray("pos");
						// A light array with fewer than three numbers leaves the light unset, and
						// create then falls back to full white ambient light.
						if (p.length() >= 3)
							light_pos = new Vector3( (float) p.getDouble(0), (float) p.getDouble(1),
									(float) p.getDouble(2));
					}
					if (l.has("target")) {
						JSONArray p = l.getJSONArray("target");
						if (p.length() >= 3)
							light_dest = new Vector3( (float) p.getDouble(0), (float) p.getDouble(1),
									(float) p.getDouble(2));
					}
				}

			} else if (config.has("layers")) {

				JSONArray array = config.getJSONArray("layers");

				for (int i = 0; i < array.length(); i++) {

					JSONObject layer = array.getJSONObject(i);

					LayerEntry r = new LayerEntry();

					// A missing filename throws here, which ends parsing at the catch below:
					// layers read so far stay, and the camera and gyro blocks are not read.
					r.fileName = layer.getString("filename");

					r.depth = 0;
					if (layer.has("oz")) {
						r.depth = (float) layer.getDouble("oz");
					}
					r.steady = false;
					if (layer.has("steady")) {
						r.steady = layer.getInt("steady") != 0;
					}
					r.scale = 1;
					if (layer.has("scale")) {
						r.scale = (float) layer.getDouble("scale");
					}
					r.offset = new Vector2(0, 0);
					if (layer.has("offset")) {
						final JSONArray coords = layer.getJSONArray("offset");
						if (coords.length() >= 2)
							r.offset = new Vector2( (float) coords.getDouble(0), (float) coords.getDouble(1));
					}

					layers.add(r);
				}

				// Sorts by descending depth, so depths 0, 50 and 200 become 200, 50, 0. The
				// batch's sorter does nothing, so this list order is the draw order.
				Collections.sort(layers, new Comparator<LayerEntry>() {

					@Override
					public int compare(LayerEntry arg0, LayerEntry arg1) {

						return Float.compare(arg1.depth, arg0.depth);
					}
				});
			}

			if (config.has("camera")) {
				JSONObject camera = config.getJSONObject("camera");
				// Camera position and pivot are negated onto the Z axis; fieldOfView is in
				// degrees.
				cameraZ = -(float) camera.getDouble("oz");
				cameraPivotZ = -(float) camera.getDouble("cor");
				fieldOfView = (float) camera.getDouble("angleview");
				maxRotationX = (float) camera.getDouble("maxrotationangle_x");
				maxRotationY = (float) camera.getDouble("maxrotationangle_y");
			}

			if (config.has("gyro")) {
				JSONObject gyro = config.getJSONObject("gyro");
				// These are the sensor angles that correspond to the full maxRotation; a value of
				// 0 disables its axis in both sensor handlers.
				maxGyroX = (float) gyro.getDouble("maxgyronangle_x");
				maxGyroY = (float) gyro.getDouble("maxgyronangle_y");
			}

		} catch (Exception e) {
			// Any missing required key stops parsing at that point and keeps the values already
			// read.
			e.printStackTrace();
		}
	}

	@Override
	synchronized public void onTouchEvent(final MotionEvent event) {

		// Touch rotates the view only when no sensor was found.
		if (sensor == null) {

			if (event.getActionMasked() == MotionEvent.ACTION_DOWN
					|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				touchX = event.getX();
				touchY = event.getY();

			} else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				// The finger that stays down becomes index 0, so it is the new baseline.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				touchX = event.getX(keep);
				touchY = event.getY(keep);

			} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

				// Movement is divided by the screen size: dragging across the full width gives dx
				// 1 and turns angleX by -maxRotationX/2, for example -10 when the limit is 20.
				float dx = (event.getX() - touchX) / Gdx.graphics.getWidth();
				float dy = (event.getY() - touchY) / Gdx.graphics.getHeight();
				addRotationX(-dx * maxRotationX / 2);
				addRotationY(-dy * maxRotationY / 2);
				lastInputTime = System.currentTimeMillis();

				// During movement set target as it is. Means no slide.
				targetAngleY = angleY;
				targetAngleX = angleX;

				// The baseline moves to the current point, so each MOVE applies only its own
				// increment.
				touchX = event.getX();
				touchY = event.getY();
			}
		}
		super.onTouchEvent(event);
	}

	@Override
	public void create() {
		super.create();

		if (parallax3mode) {

			environment = new Environment();

			// Directional light is used only when both a position and a target were configured; it
			// adds white light on top of half-strength ambient light.
			if (light_pos != null && light_dest != null) {

				environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 0.5f, 0.5f, 0.5f, 1f));
				environment.add((new DirectionalLight()).set(1f, 1f, 1f, light_dest.x - light_pos.x, light_dest.y - light_pos.y, light_pos.z - light_dest.z));
			} else {
				environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f));
			}
		}

		// The empty sorter keeps the list order as the draw order, which the depth sort in
		// parseConfig depends on.
		modelBatch = new ModelBatch(new RenderableSorter() {

			@Override
			public void sort(Camera arg0, Array<Renderable> arg1) {
			}
		});
		camera = new PerspectiveCamera();
		cameraHelper.setCamera(camera);
		assets = new AssetManager(new FileHandleResolver() {

			@Override
			public FileHandle resolve(String fileName) {
				// A name that already contains the base path is used as is; any other name is
				// prefixed with it. Both resolve to absolute file handles.
				if ( !fileName.contains(mBasePath))
					fileName = mBasePath + "/" + fileName;
				return Gdx.files.absolute(fileName);
			}
		});
		// Load failures are ignored, so a missing file just stays unloaded instead of throwing out
		// of update.
		assets.setErrorListener(new AssetErrorListener() {

			@Override
			public void error(AssetDescriptor asset, Throwable throwable) {
			}
		});
		// Must follow camera creation, because resetAndLoad sets up the camera.
		resetAndLoad();

		registerSensor();
	}

	/**
	 * Reconfigures camera according to paramaters, passed to constructor or
	 * {@link ParallaxView#parseConfig(JSONObject)}.
	 * 
	 * Starts asynchronous resource loading.
	 */
	synchronized public void resetAndLoad() {
		camera.position.set(0, 0, cameraZ);
		camera.lookAt(0, 0, cameraPivotZ);
		camera.near = 1f;
		camera.far = 100000;

		camera.update();

		// Clear previous view.
		angleX = 0;
		angleY = 0;
		targetAngleX = 0;
		targetAngleY = 0;

		if (parallax3mode) {
			for (ModelEntry m : models) {
				// Files are only queued here; render calls update each frame until they finish.
				assets.load(m.fileName, Model.class);
			}
		} else {
			for (LayerEntry layerEntry : layers) {
				assets.load(layerEntry.fileName, Texture.class);
			}
		}
		loading = true;
	}

	@Override
	public void dispose() {

		if (modelBatch != null)
			modelBatch.dispose();

		if (assets != null)
			assets.dispose();

		// Stops sensor callbacks before the base class is disposed.
		sensorManager.unregisterListener(this);
		super.dispose();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

			updateFromGyro(event);

		} else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

			updateFromAccelerometer(event);

		}

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void pause() {
		super.pause();
		paused = true;
		sensorManager.unregisterListener(this);
		// Clearing the timestamp makes the first gyro event after resume only record time, so the
		// pause is not integrated as one huge rotation.
		lastSensorTime = 0;
	}

	@Override
	public void offsetChange(float xOffset, float xOffsetStep, float yOffset, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	}

	@Override
	public void previewStateChange(boolean isPreview) {

		super.previewStateChange(isPreview);
	}

	@Override
	synchronized public void render() {
		if (loading) {
			// update returns true once every queued asset has finished or failed; buildLayers
			// clears loading, so it runs only once per load.
			if (assets.update()) {
				buildLayers();
			}
		}

		if (!paused) {

			final float delta = Gdx.graphics.getDeltaTime();

			beginFrame();
			// Angles are smoothed before drawing, so this frame shows the updated camera.
			cameraHelper.apply();
			// Update angles.
			smoothAngles(delta);

			Gdx.gl.glClearColor(0, 0, 0, 1);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

			if (parallax3mode) {

				modelBatch.begin(camera);

				for (ModelEntry modelEntry : models) {
					if (modelEntry.animationController != null) {
						modelEntry.animationController.update(delta);
					}
					if (modelEntry.modelInstance != null) {
						modelBatch.render(modelEntry.modelInstance, environment);
					}
				}

				modelBatch.end();

			} else {

				modelBatch.begin(camera);
				for (Iterator<LayerEntry> iterator = layers.iterator(); iterator.hasNext();) {
					LayerEntry r = iterator.next();
					if (r.instance != null) {
						modelBatch.render(r.instance);
					}
				}
				modelBatch.end();
			}
			endFrame();
		}
		super.render();
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);

		final float ratio = ( (float) width) / height;
		// The reference world is 1300x1000, an aspect of 1.3. A narrower screen keeps height 1000
		// and shrinks width: at 1080x1920 the ratio is 0.5625, giving w 562.5 with fov unchanged.
		float w = 1300, h = 1000, fov = fieldOfView;

		float ratio_prop = 1.3f;

		if (ratio <= ratio_prop) {
			w = ratio * 1000f;
		} else {
			// A wider screen keeps width 1300 and narrows both height and vertical FOV. At
			// 1920x1080 the ratio is 1.778, so h is 731.25, and a fieldOfView of 60 gives tan 30 =
			// 0.577, divided by 1.368 = 0.422, for about 45.7 degrees. The horizontal view then
			// matches a 1.3 aspect.
			h = 1300f / ratio;
			// adjust FOV.
			double gSinHa = Math.tan(Math.toRadians(fieldOfView / 2));

			fov = (float) Math.toDegrees( (2 * Math.atan(gSinHa / (ratio / ratio_prop))));
		}
		cameraHelper.setWorldSize( ( (int) w), (int) h);
		cameraHelper.update(width, height);
		camera.fieldOfView = fov;
		camera.viewportWidth = w;
		camera.viewportHeight = h;
		camera.update();

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Landscape comes from the system display metrics, not from the width and height passed
		// in.
		landscape = metrics.widthPixels > metrics.heightPixels;
	}

	@Override
	public void resume() {
		super.resume();
		paused = false;

		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		landscape = metrics.widthPixels > metrics.heightPixels;

		registerSensor();
	}

	private void updateFromGyro(SensorEvent event) {

		// The first event after start or pause only records its timestamp.
		if (lastSensorTime != 0) {
			// This timestep's delta rotation to be multiplied by the current
			// rotation
			// after computing it from the gyro sample data.
			final float dT = (event.timestamp - lastSensorTime) * 1.0e-9f;
			// Axis of the rotation sample, not normalized yet.
			float axisX = event.values[0];
			float axisY = event.values[1];
			float axisZ = event.values[2];
			// Calculate the angular speed of the sample
			float omegaMagnitude = (float) Math.sqrt(axisX * axisX + axisY * axisY + axisZ * axisZ);
			// Normalize the rotation vector if it's big enough to get the
			// axis
			if (omegaMagnitude > 0) {
				axisX /= omegaMagnitude;
				axisY /= omegaMagnitude;
				axisZ /= omegaMagnitude;
			}

			// Integrate around this axis with the angular speed by the
			// time step
			// in order to get a delta rotation from this sample over the
			// time step.
			// We will convert this axis-angle representation of the delta
			// rotation
			// into a quaternion before turning it into the rotation matrix.
			float thetaOverTwo = omegaMagnitude * dT / 2.0f;
			float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
			float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);

			// Rotation quaternion
			float[] Q = new float[4];
			// Stored as x, y, z, w, with the cosine at index 3, the layout
			// getRotationMatrixFromVector accepts for a four-element vector.
			Q[0] = sinThetaOverTwo * axisX;
			Q[1] = sinThetaOverTwo * axisY;
			Q[2] = sinThetaOverTwo * axisZ;
			Q[3] = cosThetaOverTwo;

			float[] R = new float[9];
			SensorManager.getRotationMatrixFromVector(R, Q);

			float[] orientation = new float[3];
			// getOrientation returns azimuth, then index 1 and index 2 in radians. Here pitch
			// takes index 2 and roll takes index 1; both are the change over this one sample, not
			// an absolute tilt.
			SensorManager.getOrientation(R, orientation);

			double pitch = Math.toDegrees(orientation[2]);
			double roll = Math.toDegrees(orientation[1]);

			if (landscape) {
				double t = pitch;
				pitch = -roll;
				roll = t;
			}

			// rule out quite small noise.
			if (Math.abs(pitch) > 0.001f || Math.abs(roll) > 0.001f) {

				// Each sensor degree moves the target by maxRotation/maxGyro: with maxRotationX 10
				// and maxGyroX 30, a 3-degree change shifts targetAngleX by 1 degree.
				targetAngleX = (float) (targetAngleX - (maxGyroX != 0 ? pitch * maxRotationX / maxGyroX : 0));
				targetAngleY = (float) (targetAngleY + (maxGyroY != 0 ? roll * maxRotationY / maxGyroY : 0));

				// normalize angle, if we've reached the limits.
				if (Math.abs(targetAngleX) > maxRotationX) {
					// Targets are clamped to the same limits that addRotationX and addRotationY
					// apply to the angles.
					targetAngleX = maxRotationX * (targetAngleX > 0 ? 1 : -1);
				}

				if (Math.abs(targetAngleY) > maxRotationY) {
					targetAngleY = maxRotationY * (targetAngleY > 0 ? 1 : -1);
				}
			}
		}

		lastSensorTime = event.timestamp;
		// Every sensor event counts as input, so while events keep arriving the idle recentering
		// in smoothAngles does not start.
		lastInputTime = System.currentTimeMillis();
	}

	public float getLayerScale(int i) {
		// An index past the end returns the neutral scale 1; a negative index still throws.
		if (i >= layers.size())
			return 1;
		return layers.get(i).scale;
	}

	public void resetLayerOffset(int i) {
		LayerEntry layer = layers.get(i);
		// The instance transform is not rebuilt here. The reset values take effect the next time
		// applyLayerTransform runs for this layer.
		layer.scale = 1;
		layer.offset.x = 0;
		layer.offset.y = 0;
	}

	public float getLayerOffsetY(int i) {
		if (i >= layers.size())
			return 0;
		return layers.get(i).offset.y;
	}

	/**
	 * Add some angle to view angle around Y axis.
	 * 
	 * @param dy angle speed to add (per single frame).
	 */
	synchronized private void addRotationY(float dy) {
		if (camera == null)
			return;

		angleY += dy;

		// Clamps the angle to plus or minus maxRotationY; updateCamera then rebuilds the whole
		// view, so two axis changes in one frame rebuild it twice.
		if (Math.abs(angleY) > maxRotationY) {

			angleY = maxRotationY * (angleY > 0 ? 1 : -1);
		}
		updateCamera();
	}

	public float getLayerOffsetX(int i) {
		if (i >= layers.size())
			return 0;
		return layers.get(i).offset.x;
	}

	private void updateFromAccelerometer(SensorEvent event) {

		// Each sample adds 5 percent: from zero, a steady reading reaches about 64 percent of its
		// value after 20 samples (1 - 0.95^20).
		final float alpha = 0.95f;

		smoothedAccel[0] = alpha * smoothedAccel[0] + (1 - alpha) * event.values[0];
		smoothedAccel[1] = alpha * smoothedAccel[1] + (1 - alpha) * event.values[1];
		smoothedAccel[2] = alpha * smoothedAccel[2] + (1 - alpha) * event.values[2];

		double gX = smoothedAccel[0];
		double gY = smoothedAccel[1];
		double gZ = smoothedAccel[2];

		// Normalizing makes the angles depend only on the direction of gravity, not on its
		// strength.
		double norm_Of_g = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

		if (norm_Of_g != 0) {

			// Normalize the accelerometer vector
			gX = gX / norm_Of_g;
			gY = gY / norm_Of_g;
			gZ = gZ / norm_Of_g;
		}

		double pitch = 0;

		if (gZ != 0) {

			// Tilt about the device's Y axis, from the X and Z components, in degrees.
			pitch = Math.atan2(gX, gZ) * 180 / Math.PI;
		}
		double Xmn = Math.sqrt(gX * gX + gZ * gZ);
		double Xmx = 0;

		if (Xmn != 0) {

			// Elevation of Y above the X-Z plane, in the range plus or minus 90 degrees.
			Xmx = Math.atan2(gY, Xmn) * 180 / Math.PI;
		}

		// Rotation is measured from the last accepted sample, not from the previous raw sample.
		double rotateY = pitch - previousPitch;
		double rotateX = Xmx - previousRoll;

		// Near upright, gX and gZ are both tiny and atan2 of them swings wildly, so that axis is
		// ignored.
		if (gY > 0.99)
			rotateY = 0;
		// Jumps beyond half a turn come from atan2 wrapping at plus or minus 180, and are dropped.
		if (rotateY > 180)
			rotateY = 0;
		if (rotateY < -180)
			rotateY = 0;
		if (rotateX > 180)
			rotateX = 0;
		if (rotateX < -180)
			rotateX = 0;

		// swap axes in landscape.
		if (landscape) {
			double t = rotateY;
			rotateY = -rotateX;
			rotateX = t;
		}

		// A 1-degree dead zone: since the previous angles update only when a step is accepted,
		// slow drift builds up until it passes 1 degree and is then applied all at once.
		if (Math.abs(rotateY) > 1 || Math.abs(rotateX) > 1) {

			// Axes cross over here: rotateX drives targetAngleY and rotateY drives targetAngleX,
			// each scaled like the gyroscope path.
			targetAngleY = (float) (targetAngleY - (maxGyroY != 0 ? rotateX * maxRotationY / maxGyroY : 0));
			targetAngleX = (float) (targetAngleX + (maxGyroX != 0 ? rotateY * maxRotationX / maxGyroX : 0));

			// normalize angle, if we've reached the limits.
			if (Math.abs(targetAngleX) > maxRotationX) {
				targetAngleX = maxRotationX * (targetAngleX > 0 ? 1 : -1);
			}

			if (Math.abs(targetAngleY) > maxRotationY) {
				targetAngleY = maxRotationY * (targetAngleY > 0 ? 1 : -1);
			}

			previousPitch = pitch;
			previousRoll = Xmx;
		}

		lastInputTime = System.currentTimeMillis();
	}

	/**
	 * Add some angle to view angle around X axis.
	 * 
	 * @param dx angle speed to add (per single frame).
	 */
	synchronized private void addRotationX(float dx) {
		if (camera == null)
			return;

		angleX += dx;

		if (Math.abs(angleX) > maxRotationX) {
			// Same clamp as addRotationY, for the Y-axis turn.
			angleX = maxRotationX * (angleX > 0 ? 1 : -1);
		}
		updateCamera();
	}

	/**
	 * Rebuilds the instance transform from the layer's offset, depth and
	 * scale, then applies the texture orientation taken from EXIF.
	 * 
	 * @param renderable Item to apply transformation to.
	 */
	synchronized private void applyLayerTransform(LayerEntry renderable) {

		if (renderable.instance != null) {
			// The result is translate times scale times orientation, so vertices are oriented
			// first, then scaled in X and Y only, then placed at the offset and at z = -depth.
			renderable.instance.transform.idt();
			renderable.instance.transform.translate(renderable.offset.x, renderable.offset.y, -renderable.depth);
			renderable.instance.transform.scale(renderable.scale, renderable.scale, 1);

			renderable.instance.transform.mul(renderable.orientation);
		}
	}

	synchronized public void swapLayers(int pos1, int pos2) {

		LayerEntry one = layers.get(pos1);
		LayerEntry two = layers.get(pos2);

		// Exchanges the two depths: with depths 200 and 50, delta is -150, so the first becomes 50
		// and the second 200.
		float depth_delta = two.depth - one.depth;

		one.depth = one.depth + depth_delta;
		two.depth = two.depth - depth_delta;

		applyLayerTransform(one);
		applyLayerTransform(two);

		// Swapping the list entries too keeps the list in descending depth order, and so keeps the
		// draw order matching the depths.
		Collections.swap(layers, pos1, pos2);
	}

	synchronized public void removeLayer(int i) {
		// Only removes the entry from the list; render and updateCamera stop seeing it.
		layers.remove(i);
	}

	synchronized public void scaleLayer(int i, float delta) {
		// Changes are ignored while loading is in progress.
		if (loading)
			return;
		LayerEntry layer = layers.get(i);

		// Scaling multiplies: two calls with 1.1 give 1.21.
		layer.scale = layer.scale * delta;
		applyLayerTransform(layer);
	}

	synchronized public void offsetLayer(int i, float x, float y) {
		if (loading)
			return;
		LayerEntry layer = layers.get(i);
		// Offsets add up in world units, which buildLayers sizes at one unit per texel.
		layer.offset.add(x, y);
		applyLayerTransform(layer);
	}

	/**
	 * Per-layer settings read from the config, plus the texture and instance that buildLayers
	 * creates for the layer.
	 */
	class LayerEntry {

		String			fileName;

		// position of the plane in 3d space.
		float			depth;

		/**
		 * Taken from the asset manager, which disposes it in dispose.
		 */
		Texture			texture;

		// scale of the layer texture relatively to the original.
		float			scale;

		// offset of the layer from the center.
		Vector2			offset;

		// if true layer rotates with camera.
		boolean			steady;

		// Original (as loaded) orientation of the texture of this entry.
		Matrix4			orientation;

		// Combined transform of the instance of this entry.
		ModelInstance	instance;
	}

	class ModelEntry {
		String						fileName;
		// Instance of the loaded model.
		ModelInstance				modelInstance;
		/**
		 * Created in buildLayers; render updates it each frame, before the model is drawn.
		 */
		AnimationController			animationController;
	}
}
