/*
 * Loads a list of app entries from a server endpoint, parses the JSON array reply into AppAttrib
 * objects and switches the screen between progress, retry and list states. onCreateView binds the
 * progress and retry views and lets the ViewHandler build the list view. onResume starts
 * doHttpRequest when nothing is cached. A good reply goes through onPrepareData, onDataSuccess and
 * endOnDataSuccess; a parse failure goes to onDataError and a network failure to onHttpError. The
 * cached appAttribListResponse is shared state: onViewCreated reuses it, and placeThemeFirst and
 * removeInstalledThemesAndRefresh edit it. Subclasses must set mViewHandler in initViewHandler and
 * override the methods that throw.
 */
package com.privolor.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.NativeAd;
import com.privolor.WebReadPack.ReadTopNewJson;
import com.privolor.ad.AdManager;
import com.privolor.ad.FacebookBannerId;
import com.privolor.analytics.AnalyticsEvent;
import com.privolor.app.InstalledWallpaperRepository;
import com.privolor.app.WallpaperStore;
import com.privolor.config.prefs.ServerUrls;
import com.privolor.data.AppAttrib;
import com.privolor.data.CycleQueueProvider;
import com.privolor.feature.Config;
import com.privolor.helper.FontLoader;
import com.privolor.helper.NetworkUtils;
import com.privolor.livewallpaperpro.R;
import com.privolor.logging.CrashReporter;
import com.privolor.navigation.events.ApiMethodEvent;
import com.privolor.navigation.events.FragmentBundleRegistration;
import com.privolor.navigation.events.SavedBundleListener;
import com.privolor.net.RequestManager;
import com.privolor.ui.interfaces.ProgressListener;
import com.privolor.utils.BusUtils;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

public abstract class NetworkAppList extends BaseFragment implements AdapterView.OnItemClickListener, MainPageFragment.IVisible {
    private static final String TAG = "NetworkThemeList";
    /**
     * Host activity cast in onAttach; onCreateView and onResume call onProgress(0) on it, so they
     * rely on onAttach having run first.
     */
    ProgressListener googlePlusOneButtonListener;
    protected ViewHandler mViewHandler;
    private ProgressBar progressBar;
    private Button retryButton;
    private TextView retryText;
    Handler handler = null;
    /**
     * Wall-clock time of the last endOnDataSuccess call made while the fragment was added.
     */
    long lastDataSuccess;
    /**
     * Parsed list cache; null means not loaded yet or cleared by requestUpdate, and onResume
     * fetches again only in that case.
     */
    List<AppAttrib> appAttribListResponse = null;
    private SwipeRefreshLayout mSwipeRefreshView;
    /**
     * Stays null until initAds runs.
     */
    private CycleQueueProvider<NativeAd> mAdProvider;


    public static class ListRenderedEvent {
        public BaseFragment fragment;

        public ListRenderedEvent(BaseFragment fragment){
            this.fragment = fragment;
        }

    }

    protected boolean adEnabled() {
        return !AdManager.isAdFreeEnabled(getContext());
    }


    /**
     * initViewHandler runs inside the base constructor, before the subclass's own field
     * initializers, so the implementation cannot rely on them.
     */
    public NetworkAppList() {
        initViewHandler();
    }

    abstract protected void initViewHandler();

    protected abstract String getExtraParams(boolean first);

    protected abstract String getViewTag();

    public interface AdapterInterface {
        void notifyDataSetChanged();
    }

    /**
     * Owns the list view of a subclass: created in onCreateView, given the adapter once the view
     * exists and again whenever data is ready, hidden on errors.
     */
    public interface ViewHandler<T extends View> {
        T getAdapterView();

        void onCreateView(View view);

        void onViewCreated(NetworkAppList fragment);

        void onDataError();

        void onAdapterReady(NetworkAppList fragment);
    }

    protected ImageButton createCustomButton;

    /**
     * The base versions of these methods throw, so any subclass whose flow reaches them must
     * override them; doHttpRequest treats a null getApiMethod as "no request".
     */
    public AdapterInterface getAdapter() {
        throw new RuntimeException("return the adapter of impl class");
    }

    protected RecyclerView.OnItemTouchListener getOnItemTouchListener() {
        throw new RuntimeException("return listener");
    }

    public ReadTopNewJson.Source getTabIndex() {
        throw new RuntimeException("return index in tabs ");
    }

    public String getApiMethod() {
        throw new RuntimeException("da un tag aici");
    }

    protected CycleQueueProvider<NativeAd> getAdProvider() {
        return mAdProvider;
    }

    /**
     * Always replaces the provider first, so after this call getAdProvider is non-null even when
     * ads are off; it is then empty. Ids with no loaded native ad are skipped.
     */
    protected void initAds(FacebookBannerId ... facebookIds) {
        mAdProvider = new CycleQueueProvider<>();
        if (!adEnabled()) return;
        mAdProvider.setUniqueAds(true);
        NativeAd ad;
        for (FacebookBannerId id: facebookIds){
            ad = AdManager.getInstance().getFacebookAds().getNativeAd(id);
            if (ad!=null)
                mAdProvider.add(ad);
        }
    }

    public void checkNetwork(){
        // The dialog is not cancelable, so only the OK button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.materialDialog);
        builder.setMessage(getString(R.string.noInternet));
        builder.setTitle(getString(R.string.warn_dialog));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void doHttpRequest() {
        // The progress bar shows and the retry views and list hide before any work starts, so a
        // retry or swipe starts from the loading state.
        progressBar.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        retryText.setVisibility(View.GONE);
        getAdapterView().setVisibility(View.GONE);

        if (getApiMethod() == null) {
            // With no API method, no request is made and onPrepareData runs synchronously with
            // null.
            onPrepareData(null);
            return;
        }

        RequestManager.doStringRequest(getUrl(),
                getContext(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONParser jsonParser=new JSONParser();
                            // A reply that is not a JSON array fails this cast, and the catch
                            // below handles it like any other parse failure.
                            JSONArray jsonArray = (JSONArray) jsonParser.parse(response);

                            appAttribListResponse = ReadTopNewJson.GetInstance()
                                    .generateList(jsonArray, getTabIndex());
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                            onDataError();
                            return;
                        }


                        BusUtils.getBus().post(new ApiMethodEvent(getApiMethod()));

                        // The parsed list is cached even if the fragment has detached meanwhile,
                        // so onViewCreated can render it later without another request.
                        if (getContext() != null)
                            onPrepareData(appAttribListResponse);

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onHttpError();
                    }
                }, getApiMethod());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the view is recreated, the cached list is rendered again. Because endOnDataSuccess
        // posts its UI work, onAdapterReady runs after the mViewHandler.onViewCreated call below.
        if (appAttribListResponse!=null){
            onPrepareData(appAttribListResponse);
        }

        mViewHandler.onViewCreated(this);
    }

    protected void onPrepareData(List<AppAttrib> themes) {
        // Both branches pass the list straight to onDataSuccess, so in this class the result does
        // not depend on the preload checks; themes may be null.
        if (Config.NETWORK_LIST_PRELOAD_IMAGES.isEnabled() && shouldPreloadImages() && (themes!=null&&themes.size()>0)) {
            onDataSuccess(themes);

        } else {
            onDataSuccess(themes);
        }
    }

    protected boolean shouldPreloadImages() {
        return false;
    }

    /**
     * Subclasses override this to fill their adapter; the base only finishes the loading UI.
     */
    protected void onDataSuccess(List<AppAttrib> themes) {
        endOnDataSuccess();

    }

    protected void requestUpdate() {
        // Clearing the cache means that if this request fails, the next onResume fetches again.
        appAttribListResponse = null;
        doHttpRequest();
    }

    protected abstract void onAvailableBundle(Bundle savedInstanceState);

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The listener receives a bundle for this class. It merges that bundle into
        // savedInstanceState when one exists, so keys in savedBundle replace equal keys. Otherwise
        // it uses savedBundle alone. Any exception from onAvailableBundle is logged and not
        // rethrown.
        BusUtils.getBus().post(new FragmentBundleRegistration(getClass(), new SavedBundleListener() {
            @Override
            public void onSavedBundle(Bundle savedBundle) {
                try {
                    Bundle mBundle = null;
                    if (savedInstanceState != null) {
                        savedInstanceState.putAll(savedBundle);
                        mBundle = savedInstanceState;
                    } else
                        mBundle = savedBundle;
                    onAvailableBundle(mBundle);
                    getLogTag();
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            }
        }));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement ProgressListener; otherwise attaching fails with
            // the rethrown ClassCastException.
            googlePlusOneButtonListener = (ProgressListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GooglePlusOneButtonListener");
        }

    }


    public String getUrl() {
        String method = getApiMethod();
        // The flag tells the local query whether the method part has no "?" yet.
        String local = WallpaperStore.getInstance(getContext()).getLocalQuery(!method.contains("?"));
        // The URL is root + method + local query + extra params. The extra-params flag is false
        // only when both the method and the local query contain "?". For method "top" it is true;
        // for "top?p=1" with a local query that also contains "?" it is false.
        String full = ServerUrls.getLiveWallpaperRoot() + method + local + getExtraParams(!method.contains("?") || !local.contains("?"));
        return full;
    }

    @Override
    public int getLayoutId() {
        throw new RuntimeException("return correct R.layout.id pls");
    }

    protected View getAdapterView() {
        return mViewHandler.getAdapterView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The subclass layout must contain progressBar, retryButton, retryText and
        // createCustomButton, which are used without null checks; swiperefresh is optional.
        View v = inflater.inflate(getLayoutId(), container, false);

        googlePlusOneButtonListener.onProgress(0);
        handler = new Handler(Looper.myLooper());


        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        retryButton = (Button) v.findViewById(R.id.retryButton);
        retryButton.setVisibility(View.GONE);
        retryButton.setTypeface(FontLoader.getInstance(getContext()).getLightTypeface());
        retryText = (TextView) v.findViewById(R.id.retryText);
        retryText.setVisibility(View.GONE);
        retryText.setTypeface(FontLoader.getInstance(getContext()).getLightTypeface());

        // Retry repeats the request without clearing the cached list.
        retryButton.setOnClickListener(view -> {
                getLogTag();
                doHttpRequest();
        });


        // The handler receives the inflated root so it can find and set up its own list view.
        mViewHandler.onCreateView(v);
        mSwipeRefreshView = ((SwipeRefreshLayout) v.findViewById(R.id.swiperefresh));
        if (mSwipeRefreshView != null) {
            mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    doHttpRequest();
                }
            });
        }

        createCustomButton = (ImageButton) v.findViewById(R.id.createCustomButton);
        createCustomButton.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        googlePlusOneButtonListener.onProgress(0);

        // Returning to the fragment does not refetch once a list is cached; swipe, retry or
        // requestUpdate force a new load.
        if (appAttribListResponse==null) {
            doHttpRequest();
        }
    }

    protected void onDataError() {
        if (isAdded() && getActivity() != null) {
            // UI changes are posted to the progress bar's queue so they run on the main thread.
            // The added check is repeated inside because the fragment can detach between post and
            // run.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    if (!(isAdded() && getContext() != null)) return;
                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.VISIBLE);
                    retryText.setText(getString(R.string.responseServerBroken));


                    // A parse error leaves hiding the list to the handler, while onHttpError hides
                    // the adapter view itself.
                    mViewHandler.onDataError();
                    if (mSwipeRefreshView != null)
                        mSwipeRefreshView.setRefreshing(false);
                }
            });
        }
    }

    protected void onHttpError() {
        if (isAdded() && getActivity() != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {

                    if (!(isAdded() && getContext() != null)) return;

                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.VISIBLE);
                    retryText.setVisibility(View.VISIBLE);

                    // The message separates having no connection from a server failure.
                    boolean isConnectedToInternet = NetworkUtils.isNetworkConnected(getContext());
                    if (!isConnectedToInternet)
                        retryText.setText(getString(R.string.noInternetConnection));
                    else
                        retryText.setText(getString(R.string.responseServerBroken));

                    getAdapterView().setVisibility(View.GONE);

                    if (mSwipeRefreshView != null)
                        mSwipeRefreshView.setRefreshing(false);
                }
            });
        }
    }

    protected void endOnDataSuccess() {
        if (isAdded() && getActivity() != null) {
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE);
                    retryText.setVisibility(View.GONE);

                    mViewHandler.onAdapterReady(NetworkAppList.this);
                    if (mSwipeRefreshView != null)
                        mSwipeRefreshView.setRefreshing(false);
                }
            });
            // The timestamp and ListRenderedEvent are set when this method is called, before the
            // posted runnable runs. Listeners can therefore get the event before onAdapterReady
            // has attached the adapter.
            lastDataSuccess = System.currentTimeMillis();

            BusUtils.getBus().post(new ListRenderedEvent(NetworkAppList.this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        throw new RuntimeException("not impl");
    }


    @Override
    public void onVisible() {
        AnalyticsEvent.logThemeEvent(false, getViewTag(), "none");
    }

    /**
     * Entries are matched by shortname, which must be non-null in every cached entry; with
     * duplicates, the last match is moved. For example, [a,b,c] with b gives [b,a,c]; an app not
     * in the list is inserted at index 0.
     */
    protected void placeThemeFirst(AppAttrib app) {
        if (appAttribListResponse==null )
            return;
        AppAttrib oldApp = null;
        for (AppAttrib a: appAttribListResponse){
            if (a.shortname.equals(app.shortname)){
                oldApp = a;
            }
        }
        if (oldApp!=null){
            appAttribListResponse.remove(oldApp);
            appAttribListResponse.add(0, oldApp);
        }
        else {
            appAttribListResponse.add(0,app);
        }
        // Re-renders through onDataSuccess, then notifies the adapter so the new order shows.
        onDataSuccess(appAttribListResponse);
        refresh();
    }

    protected void refresh(){
        // The base getAdapter throws, so this needs a subclass override that returns an adapter or
        // null.
        if (getAdapter()!=null)
            getAdapter().notifyDataSetChanged();
    }

    protected void removeInstalledThemesAndRefresh() {

        if (appAttribListResponse==null)
            return;

        // The repository returns the cached entries that match installed wallpapers; removeAll
        // then drops them using AppAttrib equality.
        List<AppAttrib> installedThemes = InstalledWallpaperRepository.getInstance().matchAppAttribs(appAttribListResponse);

        appAttribListResponse.removeAll(installedThemes);
        // Only onDataSuccess runs here, not refresh, so any adapter update must come from the
        // subclass's onDataSuccess.
        onDataSuccess(appAttribListResponse);
    }

}
