/*
 * Shows ads for the app through the Google Mobile Ads SDK, plus its own house-ad dialogs. The
 * constructor starts `configure`, which fetches remote settings on a background thread and applies
 * them on the main thread; the house-ad texts, the rewarded switch and the reward length all come
 * from that response. Load methods fill `mInterstitialAd` and `mRewardedAd` and tell the
 * `LoadListener`; show methods read them. `lastShown` spaces out interstitials, and `showing`
 * allows one dialog at a time. A reward writes a timestamp to preferences, which `checkShowAds`
 * reads to suppress loading for some days. The activity must be a `MainActivity`, because the
 * dialogs and reward callback cast it.
 */
package com.belletro.apps.nightlampmulticolor.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belletro.apps.nightlampmulticolor.MainActivity;
import com.belletro.apps.nightlampmulticolor.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AdsAdapter implements IAdsAdapter, OnUserEarnedRewardListener {
    private static final String TAG = "DANLU_AD_ADAPTER";

    /**
     * Checked against `lastShown` by `showInterstitialAd` and `showOwnAdAlt`; `showOwnAd` updates
     * `lastShown` but does not check this gap.
     */
    private static final long MIN_GAP_MILLIS = 10000; // min 10 secs in msecs

    private static final String OWN_ADS_URL = "https://adserver.example/api/check_ads";

    /**
     * Each load method sets its field to null before requesting, so the matching show call sees
     * null while a request is in flight or after it failed.
     */
    private InterstitialAd mInterstitialAd;
    private RewardedInterstitialAd mRewardedAd;

    /**
     * Held weakly so the adapter does not keep a destroyed activity alive; every method reads it
     * again and does nothing when it has been collected.
     */
    private final WeakReference<Activity> mWeakAct;

    /**
     * True while one of this adapter's dialogs is open, however it closes; every show method
     * refuses to open another while it is set.
     */
    private boolean showing = false;

    /**
     * These settings keep their defaults until `configure`'s response is parsed. If a key is
     * missing, the fields assigned before it keep their new values and the rest stay as they were.
     * If the request fails, `ownAdsTitle` and `ownAdsAltTitle` stay null, so no house-ad dialog
     * can open.
     */
    private boolean activateRewarded = true;
    private boolean showOwnAdsAlways = false;
    private boolean functionalityRestricted = false;

    private String ownAdsMessage;
    private String ownAdsPictureUrl;
    private String ownAdsTitle;
    private String ownAdsPlayAppId;

    private String ownAdsAltMessage;
    private String ownAdsAltTitle;

    private final SharedPreferences preferences;
    private final Handler mHandler;

    /**
     * Set when an interstitial fails to load and cleared by the next successful load; while set,
     * `showInterstitialAd` shows the alternate house ad instead.
     */
    private boolean gmsAdError = false;

    /**
     * Number of days, counted from the last earned reward, during which `checkShowAds` returns
     * false; the server may replace this default of 3.
     */
    private int daysUntilRewardedExpired = 3;

    /**
     * Epoch millis of the last interstitial or house ad; 0 means none yet, so the first gap check
     * always passes.
     */
    private long lastShown = 0;

    /**
     * Drives the one-in-four chance of showing a loaded interstitial.
     */
    private final Random rand;
    private final LoadListener mListener;

    public AdsAdapter(Activity activity, LoadListener listener) {
        mWeakAct = new WeakReference<>(activity);

        // This preferences file holds the `last_rewarded` timestamp, so a reward persists across
        // app restarts and adapter instances.
        preferences = activity.getSharedPreferences("com.belletro.apps.admodule", Context.MODE_PRIVATE);

        // Bound to the looper of the constructing thread, which must therefore have one;
        // `delayedShowInterstitialAd` runs its call on that thread.
        mHandler = new Handler();
        rand = new Random(System.currentTimeMillis());

        mListener = listener;

        // Started here so the remote settings are requested once per adapter, before any load or
        // show call can depend on them.
        configure();
    }


    /**
     * Registers the test device for all later ad requests, then GETs the settings on a single
     * worker thread. It posts the parsing to the main looper, so the fields are written on the
     * same thread that the show methods read them on.
     */
    @Override
    public void configure() {
        //list des appareils pour lesquels on active le mode test admob
        List<String> deviceID = Collections.singletonList("547806DD1CF58523993E75C5B0A59100");
        RequestConfiguration configuration = new RequestConfiguration.Builder()
                .setTestDeviceIds(deviceID).build();

        MobileAds.setRequestConfiguration(configuration);

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        // Filled on the worker thread and read only in the posted callback, which is queued after
        // the read loop has ended.
        StringBuilder result = new StringBuilder();

        executor.execute(() -> {
            URL url;
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;

            try {
                url = new URL(OWN_ADS_URL + "?app=com.belletro.apps.nightlampmulticolor");

                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.connect();

                // For an HTTP error status this throws an `IOException`, so nothing is appended
                // and the posted callback skips parsing.
                InputStream inputStream = urlConnection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    // The added newlines are whitespace between JSON tokens, so they do not affect
                    // parsing.
                    result.append("\n");
                    Log.d("Response: ", "> " + line);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }

                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Posted whether or not the request succeeded; an empty result leaves every setting
            // unchanged.
            handler.post(() -> {
                if (!result.toString().isEmpty()) {
                    try {
                        // The constructor throws on malformed text, and each typed getter throws
                        // on a missing key or wrong type; the catch below logs either case.
                        JSONObject object = new JSONObject(result.toString());

                        activateRewarded = object.getBoolean("activate_rewarded");
                        showOwnAdsAlways = object.getBoolean("show_own_ads_always");
                        ownAdsTitle = object.getString("own_ad_title");
                        ownAdsMessage = object.getString("own_ad_message");
                        ownAdsPictureUrl = object.getString("own_ad_picture_url");
                        ownAdsPlayAppId = object.getString("own_ad_play_appid");
                        // With a value of 7, for example, ads stay suppressed for 7 × 86,400,000
                        // ms after a reward.
                        daysUntilRewardedExpired = object.getInt("days_until_rewarded_expires");
                        functionalityRestricted = object.getBoolean("functionality_restricted");

                        ownAdsAltTitle = object.getString("own_ad_alt_title");
                        ownAdsAltMessage = object.getString("own_ad_alt_message");

                        Log.i(TAG, "Ads adapter configured");
                    } catch (Exception e) {
                        Log.e(TAG, "Ads adapter not configured: cannot form JSON", e);
                    }
                }
            });
        });
        // The thread ends once the request is done.
        executor.shutdown();
    }

    /**
     * Requests one interstitial and makes no retry. Success stores the ad, clears `gmsAdError` and
     * calls `interstitialReady`. Failure sets `gmsAdError`, so the next show falls back to the
     * alternate house ad.
     */
    @Override
    public void loadInterstitialAd() {
        final Activity mAct;

        mInterstitialAd = null;

        // Short-circuit order means the activity is read only when ads are not suppressed.
        if (checkShowAds() && (mAct = mWeakAct.get()) != null) {
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(mAct, mAct.getString(R.string.interstitial_ad), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            mInterstitialAd = interstitialAd;

                            gmsAdError = false;

                            if (mListener != null) {
                                mListener.interstitialReady();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);

                            mInterstitialAd = null;

                            gmsAdError = true;
                        }
                    });
        }
    }

    /**
     * Example: with `lastShown` 100,000 and now 105,000, 110,000 > 105,000, so the call returns
     * false without showing anything. Otherwise it chooses the house ad when `showOwnAdsAlways` or
     * `gmsAdError` is set, else a loaded interstitial. It returns true only when the house-ad
     * dialog opens.
     */
    @Override
    public boolean showInterstitialAd() {
        if ((lastShown + MIN_GAP_MILLIS) > new Date().getTime()) {
            return false;
        }

        Activity mAct = mWeakAct.get();

        if (mAct != null) {
            if (showOwnAdsAlways) {
                return showOwnAdAlt(true);
            } else {
                if (gmsAdError) {
                    return showOwnAdAlt(true);
                } else {
                    // `nextInt(4)` yields 0 to 3, so a loaded interstitial is shown on about one
                    // call in four.
                    if (mInterstitialAd != null && rand.nextInt(4) == 1) {
                        mInterstitialAd.show(mAct);

                        //On note l'heure du jour pour éviter d'afficher le prochain interstitiel trop tôt
                        lastShown = new Date().getTime();
                    }
                }
            }
        }

        return false;
    }

    /**
     * The boolean result of the delayed call is discarded.
     */
    @Override
    public void delayedShowInterstitialAd(long delayMillis) {
        mHandler.postDelayed(this::showInterstitialAd, delayMillis);
    }

    /**
     * The view must contain an `AdView` under `adViewId`, or the cast fails; nothing loads while a
     * reward is active.
     */
    @Override
    public void loadAndShowBanner(@NonNull View view, int adViewId) {
        if(checkShowAds()) {
            ((AdView) view.findViewById(adViewId)).loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Besides the reward check, this needs `activateRewarded`; if called before the settings
     * arrive, its default of true applies.
     */
    @Override
    public void loadRewardedInterstitialAd() {
        final Activity mAct = mWeakAct.get();

        mRewardedAd = null;

        if (mAct != null && checkShowAds() && activateRewarded) {
            RewardedInterstitialAd.load(mAct, mAct.getString(R.string.rew_interstitial_ad),
                    new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
                            Log.d(TAG, "onAdLoaded");

                            // These callbacks only log; they change no adapter state.
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    Log.e(TAG, "onAdFailedToShowFullScreenContent: " + adError.toString());
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    Log.i(TAG, "onAdShowedFullScreenContent");
                                }

                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    Log.i(TAG, "onAdDismissedFullScreenContent");
                                }
                            });

                            // Stored only after the callback is attached, so any later show uses
                            // the logging callback.
                            mRewardedAd = ad;

                            if (mListener != null) {
                                mListener.rewardedReady();
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            Log.e(TAG, "onAdFailedToLoad: " + loadAdError.toString());

                            mRewardedAd = null;
                        }
                    });
        }
    }

    /**
     * Fills the prompt from the unlock-colour string resources; the overload it calls repeats the
     * same guard.
     */
    @Override
    public boolean showRewardedInterstitialPopup() {
        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null && !showing && mRewardedAd != null) {
            return showRewardedInterstitialPopup(mAct.getString(R.string.unlock_colour),
                    mAct.getString(R.string.unlock_colour_text));
        }

        return false;
    }

    /**
     * Opens a prompt instead of showing the ad directly. The OK button shows the rewarded ad with
     * this adapter as its listener, which leads to `onUserEarnedReward`. Returns false when
     * another dialog is open, no ad is loaded or the activity is gone.
     */
    @Override
    public boolean showRewardedInterstitialPopup(String title, String message) {
        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null && !showing && mRewardedAd != null) {
            AlertDialog dialog = new AlertDialog.Builder(mAct, R.style.AdsAlertDialog)
                    .setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, (dialog1, which) -> {
                        mRewardedAd.show(mAct, this);
                        showing = false;
                    }).setNegativeButton(R.string.not_now,
                            (dialog1, which) -> {
                                dialog1.dismiss();
                                showing = false;
                            }).setOnDismissListener(dialog1 -> showing = false).create();

            // `getWindow` is non-null once the dialog is created, so the black background can be
            // set before it is shown.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mAct.getResources()
                    .getColor(R.color.black)));

            dialog.show();

            // Set after `show` so that guard checks made before it still pass; every close path
            // clears it.
            showing = true;

            return true;
        }

        return false;
    }

    /**
     * Opens the primary house ad only when the server sent a non-empty title. It ignores the gap
     * check but records `lastShown`, which delays the next interstitial or alternate ad by 10 s.
     */
    @Override
    public boolean showOwnAd() {
        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null && ownAdsTitle != null && !ownAdsTitle.isEmpty() && !showing) {
            LayoutInflater inflater = LayoutInflater.from(mAct);

            View adView = inflater.inflate(R.layout.own_ad, null);

            final TextView adText = adView.findViewById(R.id.ad_text);
            final ImageView adImage = adView.findViewById(R.id.ad_image);

            // Tapping the text or image opens the store listing but leaves the dialog open, unlike
            // the buttons.
            adText.setOnClickListener(view -> goToStore());
            adImage.setOnClickListener(view -> goToStore());

            adText.setText(ownAdsMessage);

            AlertDialog dialog = new AlertDialog.Builder(mAct, R.style.AdsAlertDialog)
                    .setTitle(ownAdsTitle).setView(adView)
                    .setPositiveButton(R.string.check_out, (dialog1, which) -> {
                        // The `market:` URI opens the store app; if no activity handles it, the
                        // web listing of the same package is opened instead.
                        try {
                            mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + ownAdsPlayAppId)));
                        } catch (ActivityNotFoundException anfe) {
                            mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + ownAdsPlayAppId)));
                        }

                        // Calls back into `MainActivity` to hide its bars after the dialog closes
                        // through either button.
                        showing = false;
                        ((MainActivity) mAct).hideBars(true);
                    }).setNegativeButton(R.string.not_now, (dialog1, which) -> {
                        dialog1.dismiss();
                        showing = false;
                        ((MainActivity) mAct).hideBars(true);
                    }).setOnDismissListener(dialog1 -> showing = false).create();

            // Picasso fills the image asynchronously, possibly after the dialog appears; with no
            // URL the layout's own image remains.
            if (ownAdsPictureUrl != null && !ownAdsPictureUrl.isEmpty()) {
                Picasso.get().load(ownAdsPictureUrl)
                        .into(adImage);
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mAct.getResources()
                    .getColor(R.color.black)));
            dialog.show();

            lastShown = new Date().getTime();

            showing = true;

            return true;
        }

        return false;
    }

    /**
     * Same dialog as `showOwnAd`, but with the alternate title and message and with the 10 s gap
     * check. It still uses the primary picture and package id. `shouldNote` decides whether the
     * dialog restarts the gap; both callers here pass true.
     */
    public boolean showOwnAdAlt(boolean shouldNote) {
        if (lastShown + MIN_GAP_MILLIS > new Date().getTime()) {
            return false;
        }

        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null && ownAdsAltTitle != null && !ownAdsAltTitle.isEmpty() && !showing) {
            LayoutInflater inflater = LayoutInflater.from(mAct);

            View adView = inflater.inflate(R.layout.own_ad, null);

            final TextView adText = adView.findViewById(R.id.ad_text);
            final ImageView adImage = adView.findViewById(R.id.ad_image);

            adText.setOnClickListener(view -> goToStore());
            adImage.setOnClickListener(view -> goToStore());

            adText.setText(ownAdsAltMessage);

            AlertDialog dialog = new AlertDialog.Builder(mAct, R.style.AdsAlertDialog)
                    .setTitle(ownAdsAltTitle).setView(adView)
                    .setPositiveButton(R.string.check_out, (dialog1, which) -> {
                        try {
                            mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + ownAdsPlayAppId)));
                        } catch (ActivityNotFoundException anfe) {
                            mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + ownAdsPlayAppId)));
                        }

                        showing = false;
                        ((MainActivity) mAct).hideBars(true);
                    }).setNegativeButton(R.string.not_now, (dialog1, which) -> {
                        dialog1.dismiss();
                        showing = false;
                        ((MainActivity) mAct).hideBars(true);
                    }).setOnDismissListener(dialog1 -> showing = false).create();

            if (ownAdsPictureUrl != null && !ownAdsPictureUrl.isEmpty()) {
                Picasso.get().load(ownAdsPictureUrl)
                        .into(adImage);
            }

            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mAct.getResources()
                    .getColor(R.color.black)));
            dialog.show();

            if (shouldNote) {
                //On note l'heure du jour pour éviter d'afficher le prochain interstitiel trop tôt
                lastShown = new Date().getTime();
            }

            showing = true;

            return true;
        }

        return false;
    }

    /**
     * Called by the SDK because this adapter was passed to `show`. The stored time makes
     * `checkShowAds` false, so later loads and banners are skipped; ads already loaded stay in
     * their fields.
     */
    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        Log.i(TAG, "onUserEarnedReward");

        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null) {
            Toast.makeText(mAct, mAct.getString(R.string.no_more_ads),
                    Toast.LENGTH_LONG).show();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_rewarded", new Date().getTime());
            editor.apply();

            ((MainActivity) mAct).notifyRewarded();
        }
    }

    /**
     * Same store-opening fallback as the dialog buttons, used for taps on the ad text or image.
     */
    private void goToStore() {
        final Activity mAct;
        if ((mAct = mWeakAct.get()) != null) {
            try {
                mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + ownAdsPlayAppId)));
            } catch (ActivityNotFoundException anfe) {
                mAct.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + ownAdsPlayAppId)));
            }
        }
    }

    /**
     * Example: with a reward stored at time T and 3 days, expiry is T + 259,200,000 ms, and this
     * returns true only once that instant is strictly before now. A stored 0 means no reward yet,
     * so it returns true.
     */
    private boolean checkShowAds() {
        long lastTime = preferences.getLong("last_rewarded", 0);

        Date currentDate = new Date();

        if (lastTime > 0) {
            // The `24L` makes the product a long. Otherwise 25 days would need 2,160,000,000 ms,
            // which is beyond the int maximum of 2,147,483,647.
            long lastDatePlusExpired = lastTime + daysUntilRewardedExpired * 24L * 60 * 60 * 1000;

            Date expireDate = new Date(lastDatePlusExpired);

            return expireDate.before(currentDate);
        }

        return true;
    }

    /**
     * True only when `ownAdsPlayAppId` is non-empty and the package manager finds that package;
     * otherwise false.
     */
    public boolean appInstalledOrNot(Context context) {
        if (ownAdsPlayAppId != null && !ownAdsPlayAppId.isEmpty()) {
            PackageManager pm = context.getPackageManager();

            try {
                pm.getPackageInfo(ownAdsPlayAppId, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        return false;
    }

    /**
     * False until the remote settings set it.
     */
    public boolean isFunctionalityRestricted() {
        return functionalityRestricted;
    }

    /**
     * Called only on successful loads, from the SDK load callbacks; failures send no notification.
     */
    public interface LoadListener {
        void interstitialReady();

        void rewardedReady();
    }
}
