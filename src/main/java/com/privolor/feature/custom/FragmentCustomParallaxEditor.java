/*
 * Edits a custom 2D parallax wallpaper. It keeps an ordered list of layer image Uris whose last
 * entry is a null "add layer" placeholder and shows that list in a draggable horizontal
 * RecyclerView. The list is mirrored into a child preview fragment's scene through the JSON that
 * buildConfigJson produces. New images arrive from the system picker via onActivityResult or as
 * SelectedImage bus events; both paths end in onSelectImage, which caches a resized copy, updates
 * the list at selectedIndex and reloads the scene. The create button and the view model's
 * PROCESS_PARALLAX action pass the list and config on to the processing screen.
 */
package com.privolor.feature.custom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.backends.android.AndroidXFragmentApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.privolor.ad.AdManager;
import com.privolor.feature.config.DetailLayoutConfig;
import com.privolor.ftue.Hint;
import com.privolor.ftue.HintWrapper;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.Screen;
import com.privolor.navigation.TitleProvider;
import com.privolor.ui.NavigationRequest;
import com.privolor.ui.adapter.CustomParallaxLayersAdapter;
import com.privolor.ui.adapter.CustomParallaxTouchCallback;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;

import com.squareup.otto.Subscribe;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCustomParallaxEditor extends BaseFragment implements TitleProvider, AndroidXFragmentApplication.Callbacks {
	private RecyclerView layersRecycler;
	private ImageButton createButton;
	private ImageView pinchAnimation;
	/**
	 * Layer image Uris, where index 0 is the steady layer; setupLayers makes the final entry null,
	 * so the real layer count is size() - 1. The adapter is given this same list object.
	 */
	private ArrayList<Uri> layerUris;
	private CustomParallaxLayersAdapter layersAdapter;
	private ItemTouchHelper dragHelper;
	/**
	 * Target of the next picked image: a list index to replace, or -1 to insert a new layer before
	 * the placeholder. adapterListener sets it before the picker or gallery opens.
	 */
	private int selectedIndex;
	/**
	 * Child preview whose scene holds per-layer scale and offset; it is null until onCreateView
	 * adds it, so buildConfigJson omits those keys on that first call.
	 */
	private FragmentCustomParallaxPreview previewFragment;
	private CustomMainViewModel viewModel;

	@Override
	public int getLayoutId() {
		// The DetailLayoutConfig flag picks between two layouts, and both must contain the view
		// ids looked up in onCreateView.
		return DetailLayoutConfig.fetch().flagE ? R.layout.fragment_custom_parallax_editor_redesign : R.layout.fragment_custom_parallax_editor;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 100 is the picker started by openImagePicker. The picked content Uri takes
		// the same onSelectImage path as bus events, using the selectedIndex set before the picker
		// opened.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			if (intent != null && intent.getData() != null) {
				onSelectImage(new SelectedImage(intent.getData()));
			}
		}
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		// Registration lasts until onDetach, so the @Subscribe handlers receive SelectedImage and
		// HintWrapper posts for as long as the fragment is attached.
		BusUtils.getBus().register(this);
	}

	@Subscribe
	public void onCloseHintOverlay(HintWrapper wrapped) {
		Hint next = wrapped.hint;
		if (next == null) {
			return;
		}
		// Closing the move-layers overlay hides the pinch animation even if showPinchHint's chain
		// has not finished yet.
		if (next.equals(Hint.ParallaxMoveLayers)) {
			pinchAnimation.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoped to the activity, so the view model and its action LiveData are shared with that
		// activity's other fragments. Observing with this fragment as owner stops delivery once it
		// is destroyed.
		viewModel = ViewModelProviders.of(getActivity()).get(CustomMainViewModel.class);
		viewModel.getActionLiveData().observe(this, userActionObserver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		layersRecycler = v.findViewById(R.id.customParallaxImagesRecycler);
		createButton = v.findViewById(R.id.customParallaxCreateButton);

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The list ends with the placeholder, so this is the real layer count. For
				// example, [A, B, null] gives 2 and goes to processing, while a single layer opens
				// the add-layer flow instead.
				int layersNum = layerUris.size() - 1;
				if (layersNum == 1) {
					adapterListener.onAddLayer();
				} else if (layersNum > 10) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.materialDialog);
					builder.setMessage("Maximum 10 layers are allowed.");
					builder.setTitle(FragmentCustomParallaxEditor.this.getString(R.string.warn_dialog));
					builder.setCancelable(false);

					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					Dialog dialog = builder.create();
					dialog.show();
				} else {
					// Ad-free users go straight to processing; otherwise the view model is asked
					// first. openProcessing also runs whenever its action LiveData emits
					// PROCESS_PARALLAX.
					boolean adFree = AdManager.isAdFreeEnabled(getContext());
					if (adFree) {
						openProcessing();
					} else {
						viewModel.processParallax();
					}
				}
			}
		});

		pinchAnimation = v.findViewById(R.id.customParallaxPinchAnimation);
		// Stays hidden until showPinchHint plays it.
		pinchAnimation.setVisibility(View.GONE);

		// setupLayers must run before the preview is created, because buildConfigJson reads
		// layerUris. previewFragment is still null here, so the initial config carries no scale or
		// offset.
		setupLayers();

		previewFragment = FragmentCustomParallaxPreview.newInstance(buildConfigJson());
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.customParallaxPreviewLayout, previewFragment);
		ft.commit();

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		BusUtils.getBus().unregister(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Opens the picker when read permission is granted, whatever the other results.
		if (requestCode == 200 && grantResults.length > 0
				&& ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			openImagePicker();
		}
	}

	@Subscribe
	public void onSelectImage(SelectedImage event) {
		try {
			// Records the incoming Uri on Crashlytics, so a failure further down is reported
			// together with it.
			FirebaseCrashlytics.getInstance().setCustomKey("image_uri", event.uri.toString());
			File cacheImagesDir = ImageUtils.getCustomImagesDir(true);
			String path = ImageUtils.getFilePath(getActivity(), event.uri);
			// The cache file is named after the source file's last path segment, so picking the
			// same file again reuses the resized copy instead of resizing it again.
			int pos = path.lastIndexOf("/");
			String fileName = path.substring(pos + 1);
			File imageDest = new File(cacheImagesDir, fileName);
			if (!imageDest.exists()) {
				ImageUtils.resizeImage(path, imageDest.getAbsolutePath(), 2048, 2048, false, null);
			}

			// Editing replaces the layer in place and resets that layer's scene offset. Adding
			// inserts just before the placeholder, so [A, B, null] becomes [A, B, C, null].
			if (selectedIndex >= 0) {
				layerUris.set(selectedIndex, Uri.fromFile(imageDest));
				previewFragment.scene.resetLayerOffset(selectedIndex);
			} else {
				int createTileIndex = layerUris.size() - 1;
				layerUris.add(createTileIndex, Uri.fromFile(imageDest));
			}
			layersAdapter.setUris(layerUris);
			// Selects the changed layer: the replaced index for an edit, or size() - 2 for an
			// insert, which is the new layer (index 2 in the example above).
			int layerIndex = selectedIndex >= 0 ? selectedIndex : (layerUris.size() - 2);
			layersAdapter.selectPosition(layerIndex);
			layersRecycler.scrollToPosition(layerUris.size() - 1);
			// The scene is reconfigured from the updated list, which reads the other layers'
			// current scale and offsets from the scene, and then reloaded.
			JSONObject config = buildConfigJson();
			previewFragment.scene.parseConfig(config);
			previewFragment.scene.resetAndLoad();

			showPinchHint();

		} catch (Exception e){
			// Any failure is logged, including a null path from getFilePath. The list is untouched
			// when the failure happens before set or add.
			CrashReporter.logException(e);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The add-layer hint is posted once the view exists, and only until the hints-completed
		// preference is set.
		showAddLayerHint();
	}

	private void openImagePicker() {
		try {
			// Started with request code 100, which onActivityResult answers.
			Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			boolean googlePhotosEnabled = AppHelper.isGooglePhotosEnabled(getContext());
			if (googlePhotosEnabled) {
				//Google Photos app
				i.setPackage("com.google.android.apps.photos");
			}
			startActivityForResult(i, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the parallax2d scene description from layerUris, with fixed camera and gyro blocks.
	 * It feeds both the preview and the config string handed to processing.
	 */
	private JSONObject buildConfigJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "parallax2d");
			JSONObject config = new JSONObject();
			JSONArray layers = new JSONArray();
			// the last entry is the "add layer" placeholder
			int layersNum = layerUris.size() - 1;
			for (int i = 0; i < layersNum; i++) {
				Uri uri = layerUris.get(i);
				if (uri != null) {
					// Depth steps from 250 at index 0 toward 0 using integer division. Three
					// layers give offset 125 and oz 250, 125, 0; four give 83 and oz 250, 167, 84,
					// 1; a single layer gets oz 250. Null entries are skipped but still use up an
					// index.
					int offset = layersNum > 1 ? (250 / (layersNum - 1)) : 0;
					JSONObject layer = new JSONObject();
					layer.put("filename", ImageUtils.getFilePath(getActivity(), uri));
					layer.put("oz", 250 - i * offset);
					// Only index 0 is marked steady.
					layer.put("steady", i == 0 ? 1 : 0);
					// Scale and offset are read from the scene by list index, so the scene's layer
					// order has to match layerUris.
					if (previewFragment != null) {
						layer.put("scale", previewFragment.scene.getLayerScale(i));
						JSONArray dstOffset = new JSONArray();
						dstOffset.put(previewFragment.scene.getLayerOffsetX(i));
						dstOffset.put(previewFragment.scene.getLayerOffsetY(i));
						layer.put("offset", dstOffset);
					}
					layers.put(layer);
				}
			}
			config.put("layers", layers);

			JSONObject cameraConfig = new JSONObject();
			cameraConfig.put("oz", -1300);
			cameraConfig.put("cor", 250);
			cameraConfig.put("angleview", 32);
			cameraConfig.put("maxrotationangle_x", 10);
			cameraConfig.put("maxrotationangle_y", 10);
			config.put("camera", cameraConfig);

			JSONObject gyroConfig = new JSONObject();
			gyroConfig.put("maxgyronangle_x", 40);
			gyroConfig.put("maxgyronangle_y", 30);
			config.put("gyro", gyroConfig);

			json.put("config", config);

		} catch (JSONException e) {
			// A JSON error leaves a partly filled object, which is still returned.
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Bus event carrying a picked image Uri. The gallery posts it, and onActivityResult builds one
	 * directly; both end in onSelectImage.
	 */
	public static class SelectedImage {
		public Uri uri;

		public SelectedImage(Uri uri) {
			this.uri = uri;
		}
	}

	private CustomParallaxLayersAdapter.LayerActionListener adapterListener = new CustomParallaxLayersAdapter.LayerActionListener() {
		@Override
		public void onAddLayer() {
			// A value of -1 tells onSelectImage to insert rather than replace.
			selectedIndex = -1;
			BusUtils.getBus().post(Screen.CustomParallaxGallery);
		}

		@Override
		public void onEditLayer(int position) {
			selectedIndex = position;
			// The first layer is replaced from the device's images after the storage permission
			// check, since runtime permissions start at M. Other layers are replaced from the
			// server gallery.
			if (position == 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestStoragePermission();
				} else {
					openImagePicker();
				}
			} else {
				BusUtils.getBus().post(Screen.CustomParallaxGallery);
			}
		}

		@Override
		public void onDeleteLayer(int position) {
			// The scene layer is removed before the config is rebuilt, because buildConfigJson
			// reads scale and offset from the scene by the shifted list indices.
			layerUris.remove(position);
			layersAdapter.setUris(layerUris);
			previewFragment.scene.removeLayer(position);
			JSONObject config = buildConfigJson();
			previewFragment.scene.parseConfig(config);
			previewFragment.scene.resetAndLoad();
		}

		@Override
		public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
			// Hands the held view to the ItemTouchHelper created in setupLayers.
			dragHelper.startDrag(viewHolder);
		}

		@Override
		public void onLayerMoved(int fromPosition, int toPosition) {
			// Only the scene is reordered here.
			previewFragment.scene.swapLayers(fromPosition, toPosition);
		}
	};

	/**
	 * Reacts to actions from the activity-scoped view model; PROCESS_PARALLAX opens the processing
	 * screen.
	 */
	private final Observer<CustomMainViewModel.UserAction> userActionObserver = new Observer<CustomMainViewModel.UserAction>() {
		@Override
		public void onChanged(CustomMainViewModel.UserAction next) {
			if (next == null) {
				return;
			}
			switch (next) {
				case PROCESS_PARALLAX:
					openProcessing();
					break;
			}
		}
	};

	private void hidePinchAnimation() {
		pinchAnimation.setVisibility(View.GONE);
	}

	/**
	 * Sets the flag that shouldShowHints reads, so neither hint shows again. Preference errors are
	 * ignored.
	 */
	private void markHintsCompleted() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			prefs.edit().putBoolean("pref_parallax_editor_hints_completed", true).apply();
		} catch (Exception e) {
		}
	}

	private void setupLayers() {
		// The argument list is used directly and gets the placeholder appended unless it already
		// ends with it, so it must be non-null and mutable.
		layerUris = getArguments().getParcelableArrayList("custom_parallax_images_uri");
		// Because a list that already ends in null is left alone, running this again on the same
		// arguments does not stack placeholders.
		if (layerUris.isEmpty() || layerUris.get(layerUris.size() - 1) != null) {
			layerUris.add(null);
		}

		layersAdapter = new CustomParallaxLayersAdapter(getContext(), layerUris, adapterListener);
		CustomParallaxTouchCallback callback = new CustomParallaxTouchCallback(layersAdapter);

		// Drag behaviour comes from the callback that wraps the adapter; onStartDrag starts drags
		// through this helper.
		dragHelper = new ItemTouchHelper(callback);
		dragHelper.attachToRecyclerView(layersRecycler);

		layersRecycler.setAdapter(layersAdapter);

		LinearLayoutManager lm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
		layersRecycler.setHasFixedSize(true);
		layersRecycler.setLayoutManager(lm);
	}

	@Override
	public void exit() {}

	@Override
	public String provideTitle(Context context) {
		return "";
	}
	
	private void showAddLayerHint() {
		if (shouldShowHints()) {
			BusUtils.getBus().post(Hint.ParallaxAddLayer);
		}
	}

	/**
	 * Returns true until markHintsCompleted stores the flag.
	 */
	private boolean shouldShowHints() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		boolean completed = prefs.getBoolean("pref_parallax_editor_hints_completed", false);
		return !completed;
	}

	private void showPinchHint() {
		if (!shouldShowHints()) {
			return;
		}
		// The pinch frames are set as the background so they can be cast to and run as an
		// AnimationDrawable.
		pinchAnimation.setBackgroundResource(R.drawable.animation_pinch);
		final AnimationDrawable animation = (AnimationDrawable) pinchAnimation.getBackground();

		// Waits 200 ms, posts the move-layers hint overlay on the main thread, then shows and runs
		// the pinch animation. Completion comes after twice the animation length and hides the
		// animation and marks hints completed. An error only hides it, so the hints show again
		// next time.
		Observable.just(Hint.ParallaxMoveLayers)
				.observeOn(Schedulers.computation())
				.delay(200, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.map(new Function<Hint, Boolean>() { //show hint overlay first
					@Override
					public Boolean apply(Hint hint) throws Exception {
						BusUtils.getBus().post(hint);
						return true;
					}
				})
				.concatMap(new Function<Boolean, ObservableSource<Integer>>() { //then issue pinch animation
					@Override
					public ObservableSource<Integer> apply(Boolean integer) throws Exception {
						pinchAnimation.setVisibility(View.VISIBLE);
						return FragmentCustomParallaxEditor.this.startPinchAnimation(animation);
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<Integer>() {
					@Override
					public void accept(Integer duration) throws Exception {
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						hidePinchAnimation();
					}
				}, new Action() {
					@Override
					public void run() throws Exception {
						hidePinchAnimation();
						markHintsCompleted();
					}
				});
	}

	/**
	 * The list passed on still ends with the null placeholder, and the config includes the
	 * preview's current scale and offsets.
	 */
	public void openProcessing() {
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("custom_parallax_images_uri", layerUris);
		bundle.putString("custom_parallax_config_json", buildConfigJson().toString());
		NavigationRequest request = new NavigationRequest(Screen.CustomParallaxProcessing);
		request.setBundle(bundle);
		BusUtils.getBus().post(request);
	}

	/**
	 * Starts the editor with one layer; setupLayers then appends the placeholder.
	 */
	public static void openEditor(String imageUri) {
		ArrayList<Uri> uris = new ArrayList<>();
		uris.add(Uri.parse(imageUri));
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("custom_parallax_images_uri", uris);

		NavigationRequest request = new NavigationRequest(Screen.CustomParallaxEditor);
		request.setBundle(bundle);
		BusUtils.getBus().post(request);
	}

	public int getLayerCount() {
		return layersAdapter.getSelectedPosition();
	}
	
	private Observable<Integer> startPinchAnimation(final AnimationDrawable animation) {
		// The returned Observable emits this value only after waiting it out, so showPinchHint's
		// concatMap completes once the animation has run that long.
		final int duration = AppHelper.getAnimationDuration(animation) * 2;
		return Observable.just(animation)
				.observeOn(AndroidSchedulers.mainThread())
				.map(new Function<AnimationDrawable, Integer>() {
					@Override
					public Integer apply(AnimationDrawable animationDrawable) throws Exception {
						animationDrawable.start();
						return duration;
					}
				})
				.observeOn(Schedulers.computation())
				.delay(duration, TimeUnit.MILLISECONDS);
	}

	/**
	 * Asks only for the storage permissions not yet granted, using request code 200, which
	 * onRequestPermissionsResult handles. If both are already held, the picker opens at once.
	 */
	private void requestStoragePermission() {
		String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		String readStorage = Manifest.permission.READ_EXTERNAL_STORAGE;

		int permissionWrite = ContextCompat.checkSelfPermission(getActivity(), writeStorage);
		int permissionRead = ContextCompat.checkSelfPermission(getActivity(), readStorage);
		List<String> listPermissionsNeeded = new ArrayList<>();

		if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(writeStorage);
		}
		if (permissionRead != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(readStorage);
		}
		String[] permissions = null;
		if (!listPermissionsNeeded.isEmpty()) {
			permissions = listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]);
		}

		if (permissions != null && permissions.length > 0) {
			requestPermissions(permissions, 200);
		} else {
			openImagePicker();
		}
	}
}
