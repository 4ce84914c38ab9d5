/*
 * Loads a native ad and presents it as a full-screen interstitial in a separate activity,
 * reporting status to an optional listener, a LiveData and an Rx stream. load builds a
 * NativeAdLoader and wires it into a mediator whose observer turns each result into READY or
 * ERROR. show passes the loaded ad to the activity through a static map keyed by ad unit id,
 * because only that id survives parcelling. It then waits for a local broadcast saying the
 * activity is done, which clears the map entry and can trigger a reload. When the ad is opened,
 * the activity is asked to close once the user returns.
 */
package com.privolor.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.privolor.feature.config.OnboardingAdConfig;
import com.privolor.livewallpaper.gdpr.GDPRHelper;
import com.privolor.utils.StringUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.Subject;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NativeFullscreenAd implements Parcelable {

	public static final String TAG = "NativeFullscreenAd";

	static final String EVENT_INTERSTITIAL = "event_interstitial";
	static final String EXTRA_ACTION = "extra_interstitial_action";
	static final String EXTRA_VALUE_ACTION_CLOSE = "action_close";
	static final String EXTRA_VALUE_ACTION_DESTROY = "action_destroy";
	/**
	 * Static so that the copy of this object rebuilt from the parcel inside the activity can find
	 * the ad. There is one entry per ad unit id.
	 */
	private static HashMap<String, NativeAdHolder2> nativeMap;
	static final String ACTION_CLOSE_ON_RESUME = "action_close_on_resume";
	/**
	 * Has no context, so show returns false for it.
	 */
	public static final NativeFullscreenAd EMPTY = new NativeFullscreenAd();
	/**
	 * Held weakly so this object does not keep an activity alive. Once the context is collected,
	 * load returns at once and show returns false.
	 */
	private WeakReference<Context> contextRef;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private String adName;
	private String adVariant = "v0";
	private boolean doReloadOnClose;
	private NativeAdLoader nativeLoader;
	private Disposable adEventDisposable;
	private MediatorLiveData<NativeAdHolder2> nativeAdMediator;
	private Subject<AdStatus> statusRx;
	private MutableLiveData<AdStatus> status;
	private AdListener2 adListener;

	public static final Parcelable.Creator<NativeFullscreenAd> CREATOR = new Parcelable.Creator<NativeFullscreenAd>() {
		@Override
		public NativeFullscreenAd createFromParcel(Parcel in) {
			return new NativeFullscreenAd(in);
		}

		@Override
		public NativeFullscreenAd[] newArray(int size) {
			return new NativeFullscreenAd[size];
		}
	};




	private void cleanup() {
		// Runs when the activity reports it is done; without it, the static map would keep holding
		// the stored ad.
		if (StringUtils.isEmpty(adUnitId))return;
		if (nativeMap == null) return;
		nativeMap.remove(adUnitId);
	}

	/** before fullscreen activity opens, store already pre-loaded ad data in memory */
	private void storeNativeAdInMemory(NativeAdHolder2 nativeAd) {
		if (nativeAd == null) return;
		if (nativeMap == null) {
			nativeMap = new HashMap<>();
		}
		// Replaces any ad already stored under the same ad unit id.
		nativeMap.put(adUnitId, nativeAd);
	}

	/** read the ad data stored in memory for this ad unit */
	public NativeAdHolder2 readNativeAdFromMemory() {
		// Every miss returns the shared EMPTY holder rather than null. A hit is never null,
		// because storeNativeAdInMemory skips null ads.
		if (StringUtils.isEmpty(adUnitId))return NativeAdHolder2.EMPTY;
		if (nativeMap == null)return NativeAdHolder2.EMPTY;
		if (!nativeMap.containsKey(adUnitId))return NativeAdHolder2.EMPTY;
		return nativeMap.get(adUnitId);
	}

	/**
	 * after the ad was opened, asks the fullscreen activity to close itself
	 * once the user comes back.
	 */
	private void closeAdAfterUserComesBack() {
		Context context = contextRef.get();
		if (context != null) {
			Intent intent = new Intent(ACTION_CLOSE_ON_RESUME);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	private void listenNativeAdEvents() {
		// Events are delivered on the Android main thread, so the close broadcast is sent from
		// that thread.
		adEventDisposable = nativeLoader.getEventStream().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<AdEvent>() {
			@Override
			public void accept(AdEvent event) {
				if (AdEvent.OPEN.equals(event)) {
					// Opening the ad asks the full-screen activity to close on resume, so it is
					// dismissed once the user returns.
					closeAdAfterUserComesBack();
				}
			}
		},
		new Consumer<Throwable>() {
			@Override
			public void accept(Throwable e) {
				// errors are ignored
			}
		});
	}

	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The steps run in this order: the receiver is removed first, so a repeated broadcast
			// is ignored. Next the stored ad is dropped, and only then are listeners told about
			// the close. A reload follows only a close or destroy action, and only when
			// reloadOnClose was set; any other action value still closes but never reloads.
			String action = intent.getStringExtra(EXTRA_ACTION);
			unregisterReceiver();
			cleanup();
			notifyAdClosed();
			boolean shouldReload = EXTRA_VALUE_ACTION_CLOSE.equals(action) || "action_destroy".equals(action);
			if (shouldReload && doReloadOnClose) {
				// The reload is posted 100 ms later on the main looper. load returns early if a
				// request is still running or the context was collected.
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						load();
					}
				}, 100);
			}
		}
	};

	private final Observer<NativeAdHolder2> nativeAdResultObserver = new Observer<NativeAdHolder2>() {
		@Override
		public void onChanged(NativeAdHolder2 nativeAd) {
			// A null or empty holder from the loader counts as a failure; anything else counts as
			// ready.
			if (nativeAd == null || nativeAd.isEmpty) {
				notifyAdError();
			}
			else {
				notifyAdLoaded();
			}
		}
	};

	/**
	 * Observes the mediator only to make it active, because a MediatorLiveData observes its
	 * sources only while it has an observer. It removes itself after the first value.
	 */
	private final Observer<NativeAdHolder2> mockObserver = new Observer<NativeAdHolder2>() {
		@Override
		public void onChanged(NativeAdHolder2 nativeAd) {
			nativeAdMediator.removeObserver(mockObserver);
		}
	};

	/**
	 * @param context application or activity context.
	 */
	public NativeFullscreenAd(Context context, String adUnitId, String adName, String adVariant, boolean reloadOnClose) {
		contextRef = new WeakReference<>(context);
		this.adUnitId = adUnitId;
		this.adName = adName;
		this.adVariant = adVariant;
		this.doReloadOnClose = reloadOnClose;
		nativeAdMediator = new MediatorLiveData<>();
		status = new MediatorLiveData<>();
		// A BehaviorSubject replays the latest status to each new subscriber, and toSerialized
		// serializes onNext calls that arrive from different threads.
		statusRx = io.reactivex.subjects.BehaviorSubject.<AdStatus>create().toSerialized();
	}

	private NativeFullscreenAd() {
		nativeAdMediator = new MediatorLiveData<>();
		status = new MediatorLiveData<>();
		statusRx = io.reactivex.subjects.BehaviorSubject.<AdStatus>create().toSerialized();
	}

	private void notifyAdClosed() {
		if (adListener != null) {
			adListener.onAdClosed();
		}
		// setValue needs the main thread, which holds here because local broadcasts are delivered
		// on the main thread. The other notifiers use postValue and can be called from any thread.
		status.setValue(AdStatus.CLOSED);
		statusRx.onNext(AdStatus.CLOSED);
	}
	private void notifyAdError() {
		if (adListener != null) {
			adListener.onError();
		}
		status.postValue(AdStatus.ERROR);
		statusRx.onNext(AdStatus.ERROR);
	}
	private void notifyAdLoaded() {
		if (adListener != null) {
			adListener.onAdLoaded();
		}
		status.postValue(AdStatus.READY);
		statusRx.onNext(AdStatus.READY);
	}
	private void notifyAdLoading() {
		if (adListener != null) {
			adListener.onAdLoading();
		}
		status.postValue(AdStatus.LOADING);
		statusRx.onNext(AdStatus.LOADING);
	}

	/**
	 * Both checks report false before the first load, since no loader exists until then.
	 */
	public boolean isLoaded() {
		if (nativeLoader == null) return false;
		return nativeLoader.hasLoadedAd();
	}

	public boolean isLoading() {
		if (nativeLoader == null) return false;
		return nativeLoader.isLoading();
	}

	/**
	 * Only the ad unit id is restored, so the rebuilt copy has no context, loader, listener or
	 * status streams. readNativeAdFromMemory still works on it, because that method needs only the
	 * id and the static map.
	 */
	private NativeFullscreenAd(Parcel in) {
		adUnitId = in.readString();
	}

	public LiveData<AdStatus> getStatus() {
		return status;
	}

	public Observable<AdStatus> getStatusRx() {
		return statusRx;
	}

	public void load() {
		final Context context = contextRef.get();
		if (context == null) {
			return;
		}

		// A second call while a request is running is ignored, so only one loader is active at a
		// time.
		if (isLoading()) {
			return;
		}
		notifyAdLoading();

		// The previous loader and its event subscription are detached before the loader is
		// replaced; otherwise a late result from the old loader would still change the status.
		if (nativeLoader != null) {
			nativeAdMediator.removeSource(nativeLoader);
			nativeAdMediator.removeObserver(mockObserver);
		}

		if (adEventDisposable != null) {
			if (!adEventDisposable.isDisposed()) {
				adEventDisposable.dispose();
			}
		}
		nativeLoader = new NativeAdLoader(context, adUnitId, adName, OnboardingAdConfig.fetch().adCount, GDPRHelper.hasConsent(context), GDPRHelper.isCcpaUser(context));
		nativeLoader.loadAd();
		// mockObserver makes the mediator active, and that is what makes it start observing the
		// loader added on the next line.
		nativeAdMediator.observeForever(mockObserver);
		nativeAdMediator.addSource(nativeLoader, nativeAdResultObserver);
		listenNativeAdEvents();
	}

	public boolean show() {
		if (contextRef == null || contextRef.get() == null) {
			return false;
		}
		// Returns false while a request is running, and also when nothing has been loaded.
		if (isLoading() || !isLoaded()) {
			return false;
		}
		// The loaded ad goes into the static map before the activity starts, because the parcelled
		// copy carries only the ad unit id.
		storeNativeAdInMemory(nativeLoader.getValue());
		Context context = contextRef.get();
		Intent intent = new Intent(context, NativeFullscreenActivity.class);
		intent.putExtra("arg_interstitial", this);
		intent.putExtra("arg_ad_type", adVariant);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// An application context equals its own getApplicationContext(). Starting an activity from
		// a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK.
		boolean notActivity = context.getApplicationContext().equals(context);
		if (notActivity) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Registered before the activity starts, so its done broadcast cannot be missed. Each show
		// registers the receiver once, and onReceive unregisters it.
		registerReceiver();
		context.startActivity(intent);
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Must match the Parcel constructor, which reads back this single string.
		parcel.writeString(adUnitId);
	}

	private void registerReceiver() {
		Context context = contextRef.get();
		IntentFilter eventFilter = new IntentFilter(EVENT_INTERSTITIAL);
		LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, eventFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(resultReceiver);
	}

	public void setAdListener(AdListener2 adListener2) {
		this.adListener = adListener2;
	}
}
