/*
 * Shows a web-based transit prediction site in a WebView and adds native favorite, map and alert
 * buttons for the stop being viewed. onCreateView inflates the layout once, configures the WebView
 * through settingWebView and wires the buttons. The WebViewClient's onLoadResource parses agency,
 * route, stop and position from prediction request URLs into fields, and the button handlers read
 * those fields. setDisplayIconsOn shows or hides the stop buttons as pages change. The lifecycle
 * methods save the current URL in a static field and swap in a paused page, then reload the saved
 * URL on resume.
 */
package com.oblaria.plus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblaria.plus.alert.AlertThread;
import com.oblaria.plus.database.InternalDataSource;
import com.oblaria.plus.util.GPSTracker;
import com.oblaria.plus.util.GoogleAnalyticsApp;
import com.oblaria.plus.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class WebFrag extends Fragment {
    /**
     * Only resources whose URL starts with this prefix are parsed for stop details in
     * onLoadResource.
     */
    private static String PredsForStop = "http://www.nextbus.com/webkit/predsForStop.jsp";
    /**
     * Start page, loaded when the view is first built and on resume when no URL was saved.
     */
    static String WEB_HOME = "file:///android_asset/NextBus.htm";
    /**
     * Static, so the URL saved by pauseWebView is shared by every instance of this fragment while
     * the class stays loaded.
     */
    private static String appWebViewTempUrl;
    private static String WEB_PAUSED = "file:///android_asset/infAppPaused.html";
    /**
     * Coordinates stay 0 until a prediction URL carrying position parameters is parsed. They are
     * handed to favorites and alerts as strings, so the unset value becomes "0.0".
     */
    private double mLat = 0;
    private double mLng = 0;
    /**
     * Stop identity is null until the first prediction request is parsed. The buttons always use
     * the values set last, even after the page has moved on.
     */
    private String mAgency = null;
    private String mRoute = null;
    private String mStop = null;
    private String mAccuracy = null;
    private long mTimeStamp;
    private ViewHolder viewHolder;
    private InternalDataSource cdb;
    private FragmentActivity activity;
    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = container;
        // Inflation and wiring happen only when the container has no tag. Otherwise the container
        // itself is returned as the view.
        if (container.getTag() == null) {
            view = inflater.inflate(R.layout.web, null);
            viewHolder = new ViewHolder();
            viewHolder.myWebView = (WebView) view.findViewById(R.id.webView1);
            viewHolder.webProgress = (ProgressBar) view
                    .findViewById(R.id.webprogressBar);
            // settingWebView needs myWebView and webProgress already in the holder, and it uses
            // activity, which onCreate sets.
            settingWebView();

            viewHolder.myWebView.loadUrl(WEB_HOME);

            viewHolder.webFavoriteButton = (ImageButton) view
                    .findViewById(R.id.webFavoriteButton);
            viewHolder.webFavoriteButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The star toggles. A stop that is already saved asks for confirmation
                            // to delete it; any other stop opens the save dialog.
                            if (cdb.isFavoriteSaved(mAgency, mRoute, mStop)) {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Delete Favorite")
                                        .setPositiveButton(
                                                android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {

                                                        // The id is looked up before the write handle opens.
                                                        // After the delete, the star returns to its empty
                                                        // drawable.
                                                        int id = cdb.getFavoriteId(mAgency,
                                                                mRoute, mStop);

                                                        cdb.openWrite();
                                                        cdb.deleteFromSettings(id);
                                                        cdb.close();
                                                        viewHolder.webFavoriteButton
                                                                .setBackgroundResource(
                                                                        android.R.drawable.btn_star);
                                                    }
                                                })
                                        .setNegativeButton(
                                                android.R.string.cancel,
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int whichButton) {
                                                        dialog.dismiss();
                                                    }
                                                }).show();

                            } else {
                                // The star turns on as soon as the dialog is shown, before the
                                // user confirms anything in it.
                                FavoriteConfirmDialog favoriteConfirmDialog = FavoriteConfirmDialog
                                        .newInstance(mAgency, mRoute, mStop, mLat + "", mLng + "");
                                favoriteConfirmDialog.show(getFragmentManager(), "dialog");
                                viewHolder.webFavoriteButton
                                        .setBackgroundResource(android.R.drawable.btn_star_big_on);
                                getHomeTracker().send(
                                        new HitBuilders.EventBuilder().setCategory("Web Frag")
                                                .setAction("Web Favorite Button")
                                                .setLabel("Favorite button pressed").build());

                            }

                        }
                    });

            viewHolder.webMapButton = (ImageButton) view
                    .findViewById(R.id.webMapButton);
            viewHolder.webMapButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The query is built from the current fields, so before any stop is
                            // parsed each parameter holds the text "null". For example, agency x,
                            // route 5 and stop 10 give a=x, r=5, s=10.
                            String webMap = "http://www.nextbus.com/googleMap/?a=" + mAgency + "&r="
                                    + mRoute + "&s=" + mStop;
                            viewHolder.myWebView.loadUrl(webMap);
                            getHomeTracker().send(
                                    new HitBuilders.EventBuilder().setCategory("Web Frag")
                                            .setAction("Web Map Button")
                                            .setLabel("Map button pressed").build());

                        }
                    });

            viewHolder.webAlertButton = (ImageButton) view
                    .findViewById(R.id.webAlertButton);
            viewHolder.webAlertButton
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The alert work runs on a new thread. It receives the fragment
                            // manager, the stop fields, the coordinates as strings and null as the
                            // last argument.
                            AlertThread at = new AlertThread(getFragmentManager(), mAgency,
                                    mStop,
                                    mRoute, mLat + "", mLng + "", null);
                            new Thread(at).start();
                            getHomeTracker().send(
                                    new HitBuilders.EventBuilder().setCategory("Web Frag")
                                            .setAction("Web Alert Button")
                                            .setLabel("Alert button pressed").build());

                        }
                    });

            // The holder is stored as the view's tag, which ties it to this inflated layout.
            view.setTag(viewHolder);

            GPSTracker gpsTracker = new GPSTracker(getActivity());
            gpsTracker.getLocation();
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // activity and cdb are set here, before onCreateView runs. The button handlers and
        // settingWebView depend on both.
        activity = getActivity();
        cdb = new InternalDataSource(activity);
    }

    /**
     * If the holder has no WebView, this fetches one from the current view and configures it
     * before loading. viewHolder itself must already exist, so onCreateView has to have run first.
     */
    public void updateUrl(String url) {
        if (viewHolder.myWebView == null) {
            viewHolder.myWebView = (WebView) getView().findViewById(R.id.webView1);
            settingWebView();
        }
        viewHolder.myWebView.loadUrl(url);

    }

    /**
     * Called for each new WebView. It applies the settings and installs both clients, whose
     * callbacks write to the shared fields and holder.
     */
    private void settingWebView() {

        // Enable javascript, geolocation, app cache and DOM storage
        viewHolder.myWebView.getSettings().setGeolocationEnabled(true);
        viewHolder.myWebView.getSettings().setJavaScriptEnabled(true);
        viewHolder.myWebView.getSettings().setAppCacheEnabled(true);
        viewHolder.myWebView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Lets pages loaded from file URLs, such as the asset start page, read content from
            // any origin. The setter exists only from Jelly Bean, hence the version check.
            viewHolder.myWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
        // The app cache is capped at 8 * 1024 * 1024 = 8,388,608 bytes and kept in the app's cache
        // directory.
        viewHolder.myWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
        viewHolder.myWebView.getSettings().setAppCachePath(activity.getCacheDir().getPath());
        viewHolder.myWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // Get mobile device GPS working with WebView
        viewHolder.myWebView.setWebChromeClient(new WebChromeClient() {

            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin that asks. The false third argument means the
                // grant is not retained, so this callback runs again on later requests.
                callback.invoke(origin, true, false);
            }

            public void onProgressChanged(WebView view, final int progress) {
                super.onProgressChanged(view, progress);
                viewHolder.webProgress.setProgress(progress);

                // The bar hides only at 100. Any lower value shows it again, so each new load
                // brings the bar back.
                if (progress == 100) {
                    viewHolder.webProgress.setVisibility(View.GONE);
                } else {
                    viewHolder.webProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        viewHolder.myWebView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Any load error replaces the page with a local no-network page and shows the
                // error description in a short toast.
                viewHolder.myWebView.loadUrl("file:///android_asset/noNetwork.html");
                Toast.makeText(activity,
                        "Network Problem " + description,
                        Toast.LENGTH_SHORT).show();
            }

            public void onPageStarted(WebView view, String url,
                    Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            // Reads agency, route, stop and position from prediction page requests
            public void onLoadResource(WebView view, String url) {
                try {
                    Log.e("####", url);
                    if (url.startsWith(PredsForStop)) {
                        // The query is split on ? and &, and each value is taken after its =.
                        // Agency and route are always the first two parameters. With 4 or 5
                        // parameters the stop is the fourth. Otherwise the stop is the third, and
                        // the fourth to sixth give lat, lng and accuracy. For example,
                        // a=x&r=1&s=2&lat=3.5&lon=4.5&acc=10 gives stop 2, lat 3.5, lng 4.5 and
                        // accuracy 10.
                        String[] params = url.split("\\?")[1].split("\\&");
                        mAgency = params[0].split("\\=")[1];
                        mRoute = params[1].split("\\=")[1];
                        if (params.length == 4) {
                            mStop = params[3].split("\\=")[1];
                        } else if (params.length == 5) {
                            mStop = params[3].split("\\=")[1];
                        } else {
                            mStop = params[2].split("\\=")[1];
                            mLat = Double.parseDouble(params[3].split("\\=")[1]);
                            mLng = Double.parseDouble(params[4].split("\\=")[1]);
                            mAccuracy = params[5].split("\\=")[1];
                        }
                        Log.d("BUS:", " mAgency:" + mAgency + " mRoute:" + mRoute + " mStop:"
                                + mStop + " mLat:" + mLat + " mLng:" + mLng);
                        // Runs only after every parse step succeeds, so the buttons appear only
                        // for a fully read stop.
                        setDisplayIconsOn(true);
                    } else if (url.startsWith(WEB_HOME)) {
                        setDisplayIconsOn(false);
                    }
                } catch (Exception e) {
                    // A URL with no query, too few parameters or a non-numeric coordinate lands
                    // here. The buttons are hidden and a non-fatal exception with the URL goes to
                    // analytics. Fields assigned before the failure keep their new values.
                    setDisplayIconsOn(false);
                    getHomeTracker().send(
                            new HitBuilders.ExceptionBuilder()
                                    .setDescription(
                                            new StandardExceptionParser(getActivity(), null)
                                                    .getDescription(
                                                            "Error in onloadResource url: " + url,
                                                            e))
                                    .setFatal(false).build());

                }
            }

        });

    }

    /**
     * The on path only ever turns the star on, for a saved stop. It relies on the off path having
     * reset the star to empty. The map button is never shown or hidden here.
     */
    private void setDisplayIconsOn(boolean isOn) {
        if (isOn) {

            // check if it is favorite route
            if (cdb.isFavoriteSaved(mAgency, mRoute, mStop)) {
                viewHolder.webFavoriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
            }

            viewHolder.webFavoriteButton.setVisibility(View.VISIBLE);
            viewHolder.webAlertButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.webFavoriteButton.setBackgroundResource(android.R.drawable.btn_star);
            viewHolder.webFavoriteButton.setVisibility(View.GONE);
            viewHolder.webAlertButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when there is no WebView or its history holds no earlier entry.
     */
    public boolean canGoBack() {
        if (viewHolder.myWebView != null) {
            if (viewHolder.myWebView.canGoBack()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The stop buttons stay hidden until the next prediction request is parsed by onLoadResource.
     */
    public void goBack() {
        viewHolder.myWebView.goBack();
        setDisplayIconsOn(false);
    }

    /**
     * onStart and onResume both call resumeWebView, so on a normal start the saved page is loaded
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        resumeWebView();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWebView();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWebView();
    }

    /**
     * Turns off scripts, geolocation and DOM storage, stops loading and pauses WebView timers. It
     * then saves the URL and shows the paused page.
     */
    private void pauseWebView() {

        // Pause web view
        viewHolder.myWebView.onPause();
        viewHolder.myWebView.getSettings().setGeolocationEnabled(false);
        viewHolder.myWebView.getSettings().setJavaScriptEnabled(false);
        viewHolder.myWebView.getSettings().setDomStorageEnabled(false);
        viewHolder.myWebView.stopLoading();
        viewHolder.myWebView.pauseTimers();
        // This must come before loading the paused page, or the paused page's own URL would be the
        // one saved.
        appWebViewTempUrl = viewHolder.myWebView.getUrl();
        viewHolder.myWebView.loadUrl(WEB_PAUSED);

    }

    private void resumeWebView() {
        viewHolder.myWebView.onResume();
        viewHolder.myWebView.getSettings().setGeolocationEnabled(true);
        viewHolder.myWebView.getSettings().setJavaScriptEnabled(true);
        viewHolder.myWebView.getSettings().setDomStorageEnabled(true);
        viewHolder.myWebView.resumeTimers();
        // The page left at the last pause comes back; with none, the home page.
        viewHolder.myWebView.loadUrl(appWebViewTempUrl != null ? appWebViewTempUrl : WEB_HOME);
        // The buttons stay hidden until the reloaded page issues a prediction request again.
        setDisplayIconsOn(false);

    }

    /**
     * Holds the views found in onCreateView. Every handler and client callback reaches the views
     * through it, so it must be filled before settingWebView runs.
     */
    class ViewHolder {
        public ProgressBar webProgress;
        public ImageButton webMapButton;
        public ImageButton webFavoriteButton;
        public WebView myWebView;
        public ImageButton webAlertButton;

    }

    // Get default tracker
    private Tracker getHomeTracker() {
        // Created lazily on first use from the application, which must be a GoogleAnalyticsApp,
        // then cached for later hits.
        if (tracker == null) {
            GoogleAnalyticsApp application = (GoogleAnalyticsApp) getActivity().getApplication();
            tracker = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
        }
        return tracker;
    }

}
