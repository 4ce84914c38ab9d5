/*
 * Shows a server-provided grid of parallax layer images and hands the chosen image to the editor
 * as a SelectedImage bus event, posted after a ScreenChangeEvent. A grid pick is downloaded into
 * the custom images cache directory unless a file with that name is already there. The personal
 * button instead opens the system picker after a storage permission check. thumbUris and imageUris
 * are parallel lists filled by loadGalleryImages: the adapter shows the thumbnails, and a click
 * takes the full image at the same index.
 */
package com.privolor.feature.custom;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.helper.ReleasableList;
import com.privolor.livewallpaperpro.R;
import com.privolor.navigation.FragmentStackManager;
import com.privolor.navigation.TitleProvider;
import com.privolor.net.RequestManager;
import com.privolor.ui.adapter.CustomParallaxGalleryAdapter;
import com.privolor.ui.fragment.BaseFragment;
import com.privolor.utils.AppHelper;
import com.privolor.utils.BusUtils;
import com.privolor.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentCustomParallaxGallery extends BaseFragment implements TitleProvider {
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private Button openPersonalButton;
	private CustomParallaxGalleryAdapter galleryAdapter;
	/**
	 * Parallel to imageUris: index i in each comes from the same JSON entry.
	 */
	private ArrayList<Uri> thumbUris;
	private ArrayList<Uri> imageUris;
	/**
	 * Holds events queued from onActivityResult until onResume releases them.
	 */
	private ReleasableList galleryActions;

	@Override
	public int getLayoutId() {
		return R.layout.fragment_custom_parallax_gallery;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			if (intent != null && intent.getData() != null) {
				Uri fileUri = intent.getData();
				// Queued rather than posted, because onActivityResult runs before the fragment
				// resumes; releaseAll in onResume delivers them.
				galleryActions.add(new FragmentStackManager.ScreenChangeEvent());
				galleryActions.add(new FragmentCustomParallaxEditor.SelectedImage(fileUri));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		galleryActions = new ReleasableList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		progressBar = v.findViewById(R.id.customParallaxGalleryProgressBar);
		recyclerView = v.findViewById(R.id.customParallaxGalleryRecycler);
		openPersonalButton = v.findViewById(R.id.customParallaxGalleryOpenPersonal);
		openPersonalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestStoragePermission();
				} else {
					launchImagePicker();
				}
			}
		});

		setupRecycler();
		// Runs after setupRecycler, whose lists the response fills.
		loadGalleryImages();

		return v;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 200 && grantResults.length > 0
				&& ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			launchImagePicker();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (galleryActions != null) {
			// Delivers the queued picker events now that the fragment is resumed.
			galleryActions.releaseAll();
		}
	}

	private void launchImagePicker() {
		try {
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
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

	private void loadGalleryImages() {
		String root = ServerUrls.getLiveWallpaperRoot() + "getparallaxlayersgallery.php";
		RequestManager.doStringRequest(root, getContext(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Clearing first keeps a repeated load from duplicating entries.
				thumbUris.clear();
				imageUris.clear();
				try {
					String liveWallpaperUrl = ServerUrls.getLiveWallpaperUrl(getContext());
					JSONArray imagesArray = new JSONArray(response);
					for (int i = 0; i < imagesArray.length(); i++) {
						JSONObject imagePair = imagesArray.getJSONObject(i);
						// Entry names are relative: a thumb of "a.jpg" becomes liveWallpaperUrl +
						// "images/a.jpg".
						String thumb = liveWallpaperUrl + "images/" + imagePair.getString("thumb");
						thumbUris.add(Uri.parse(thumb));

						String image = liveWallpaperUrl + "images/" + imagePair.getString("image");
						imageUris.add(Uri.parse(image));
					}
					// On a parse error the adapter is not notified, and the lists may hold only
					// the entries read so far.
					galleryAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Hiding the bar also enables item clicks, since onItemClick checks it.
				progressBar.setVisibility(View.GONE);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The bar is hidden only while the view still exists.
				if (getView() != null) {
					getView().post(new Runnable() {
						@Override
						public void run() {
							progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
		}, "getparallaxlayersgallery.php");
	}

	/**
	 * Same flow as in the editor: request code 200, and the picker opens at once when both
	 * permissions are already granted.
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
			launchImagePicker();
		}
	}

	private void setupRecycler() {
		thumbUris = new ArrayList<>();
		imageUris = new ArrayList<>();
		galleryAdapter = new CustomParallaxGalleryAdapter(getContext(), thumbUris, itemClickListener);
		recyclerView.setAdapter(galleryAdapter);
		// Three-column grid.
		GridLayoutManager lm = new GridLayoutManager(getContext(), 3);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(lm);
	}

	private CustomParallaxGalleryAdapter.GalleryClickListener itemClickListener = new CustomParallaxGalleryAdapter.GalleryClickListener() {
		@Override
		public void onItemClick(int position) {
			// Clicks are ignored while the list loads or a download runs, since both show the
			// progress bar.
			if (progressBar.getVisibility() == View.GONE) {
				Uri image = imageUris.get(position);
				selectImage(image);
			}
		}
	};

	@Override
	public String provideTitle(Context context) {
		return "";
	}

	public void selectImage(Uri image) {
		File cacheImagesDir = ImageUtils.getCustomImagesDir(true);
		String fullPath = image.toString();
		int pos = fullPath.lastIndexOf("/");
		// The cache name is the last URL segment with "%20" turned into "_", so ".../my%20sky.png"
		// becomes my_sky.png. An existing file of that name skips the download.
		String fileName = fullPath.substring(pos + 1).replace("%20", "_");

		final File imageDest = new File(cacheImagesDir, fileName);

		if (imageDest.exists()) {
			// ScreenChangeEvent is posted before SelectedImage, the same order used for picker
			// results.
			BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
			BusUtils.getBus().post(new FragmentCustomParallaxEditor.SelectedImage(Uri.fromFile(imageDest)));
		} else {
			progressBar.setVisibility(View.VISIBLE);
			RequestManager.downloadFile(image.toString(), getContext(), imageDest, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// A null response posts nothing; the bar is hidden either way.
					if (response != null) {
						BusUtils.getBus().post(new FragmentStackManager.ScreenChangeEvent());
						BusUtils.getBus().post(new FragmentCustomParallaxEditor.SelectedImage(Uri.fromFile(imageDest)));
					}

					progressBar.setVisibility(View.GONE);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}
}
