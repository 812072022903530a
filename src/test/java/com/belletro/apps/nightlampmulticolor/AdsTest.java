/*
 * Robolectric tests of the ad flows around MainActivity's AdsAdapter: unlocking colour sets
 * through a rewarded ad, own ads built from a config that AdsConfigServer serves, SDK
 * interstitials and banners, and how long a reward keeps ads off. start builds and sets up the
 * activity and then calls the renderer's onSurfaceCreated by hand. startConfigured also starts a
 * server and polls until the config has been applied. click, clickIn and press each perform a
 * click, run the main looper and return the latest alert dialog; LampTest and
 * TimerSoundsRatingTest import them. tearDown resets static state so it does not carry into the
 * next test.
 */
package com.belletro.apps.nightlampmulticolor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belletro.apps.nightlampmulticolor.ads.AdsAdapter;
import com.belletro.apps.nightlampmulticolor.renderer.AmbientGLRenderer;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import adserver.AdsConfigServer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Holds every own-ad key. Tests change single values with String.replace, which only works
     * while the replaced text matches this literal exactly, spacing included.
     * functionality_restricted must stay true because startConfigured waits for it.
     */
    static final String CONFIG = "{\"activate_rewarded\": true, \"show_own_ads_always\": false,"
            + " \"own_ad_title\": \"Own title\", \"own_ad_message\": \"Own message\","
            + " \"own_ad_picture_url\": \"" + AdsConfigServer.PICTURE_URL + "\","
            + " \"own_ad_play_appid\": \"com.example.other\", \"days_until_rewarded_expires\": 3,"
            + " \"functionality_restricted\": true,"
            + " \"own_ad_alt_title\": \"Alt title\", \"own_ad_alt_message\": \"Alt message\"}";

    /**
     * Read once, when the class loads, and passed to every AdsConfigServer as the picture bytes.
     */
    static final byte[] PICTURE = readPicture();

    static byte[] readPicture() {
        try {
            // The path is relative to the working directory, so the tests must run from the module
            // folder. A failed read becomes an AssertionError, and the class then fails to load.
            return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable/own_ad_picture.png"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private ActivityController<MainActivity> controller;
    private AdsConfigServer server;

    @Before
    public void setUp() throws Exception {
        // Picasso's singleton outlives a test, and Robolectric quits its dispatcher thread then.
        java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
        // The field is private and static, so it needs setAccessible and is set with a null
        // target.
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Android creates the manifest's providers at start; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(PicassoProvider.class,
                "com.belletro.apps.nightlampmulticolor.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        // noFill is static and outlives a test, so it is reset after
        // failedSdkLoadShowsAlternativeOwnAd sets it.
        InterstitialAd.noFill = false;
        // Only startConfigured assigns this field. emptyOrMissingConfigKeepsDefaults closes its
        // own server through try-with-resources.
        if (server != null) {
            server.close();
        }
    }

    /** Starts the app and does the GL thread's part. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        renderer(controller.get()).onSurfaceCreated(null, null);
        return controller.get();
    }

    /** Starts the app and waits until the config that the stand-in serves is read. */
    MainActivity startConfigured(String config) throws Exception {
        server = new AdsConfigServer(config, PICTURE);
        MainActivity activity = start();
        AdsAdapter adapter = adsAdapter(activity);
        // Polls at most 400 times, 25 ms apart, which is about 10 s. Each round idles the main
        // looper so that work posted by the config load can run. isFunctionalityRestricted turning
        // true is the sign that the config arrived.
        for (int i = 0; i < 400 && !adapter.isFunctionalityRestricted(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(adapter.isFunctionalityRestricted());
        return activity;
    }

    static AmbientGLRenderer renderer(MainActivity activity) {
        return ((com.belletro.apps.nightlampmulticolor.view.AmbientGLView)
                activity.findViewById(R.id.gl_view)).getGLRenderer();
    }

    static AdsAdapter adsAdapter(MainActivity activity) throws Exception {
        // adsAdapter is a private field of MainActivity, so it is read through reflection.
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("adsAdapter");
        field.setAccessible(true);
        return (AdsAdapter) field.get(activity);
    }

    /**
     * If the click opens no dialog, this returns whichever dialog was shown last. Tests rely on
     * that with assertSame to prove that nothing new appeared.
     */
    static AlertDialog click(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog clickIn(AlertDialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    static void setLastRewarded(MainActivity activity, long time) {
        // commit writes the value synchronously, so it is stored before the next click reads it.
        activity.getSharedPreferences("com.belletro.apps.admodule", Context.MODE_PRIVATE)
                .edit().putLong("last_rewarded", time).commit();
    }

    @Test
    public void lockedSetUnlocksThroughRewardedAd() throws Exception {
        MainActivity activity = start();

        AlertDialog chooser = click(activity, R.id.select_color);
        AlertDialog popup = clickIn(chooser, R.id.radio_colorset_warm);
        assertEquals(activity.getString(R.string.unlock_colour), title(popup));
        // Back closes the popup, and the locked set offers it again.
        popup.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The assignment inside assertNotSame checks that clicking the locked set again opens a
        // new popup, not the one closed with Back.
        assertNotSame(popup, popup = clickIn(chooser, R.id.radio_colorset_warm));
        AlertDialog ad = press(popup, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rewarded interstitial", title(ad));

        // Calls the adapter's reward callback directly instead of waiting for an ad to grant the
        // reward.
        adsAdapter(activity).onUserEarnedReward(new RewardItem() {});
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.no_more_ads), ShadowToast.getTextOfLatestToast());
        // The reward is expected to store colors_enabled_2 as true in the com.belletro.apps.sos
        // preferences.
        assertTrue(activity.getSharedPreferences("com.belletro.apps.sos", Context.MODE_PRIVATE)
                .getBoolean("colors_enabled_2", false));
        ad.dismiss();
        chooser.dismiss();
        ShadowLooper.idleMainLooper();

        AlertDialog chooser2 = click(activity, R.id.select_color);
        // Now that the set is unlocked, clicking it opens no popup, so the chooser is still the
        // latest dialog.
        assertSame(chooser2, clickIn(chooser2, R.id.radio_colorset_warm));
        assertTrue(((RadioButton) chooser2.findViewById(R.id.radio_colorset_warm)).isChecked());
        press(chooser2, AlertDialog.BUTTON_POSITIVE);
        assertEquals(AmbientGLRenderer.CurrentTimeline.WARM, renderer(activity).getCurrentTimeline());
    }

    @Test
    public void lockedSetWithoutRewardedAdShowsOwnAdAndFallsBackToCold() throws Exception {
        MainActivity activity = startConfigured(
                CONFIG.replace("\"activate_rewarded\": true", "\"activate_rewarded\": false"));
        // Runs the activity through onPause and onResume after the config has been read and before
        // the chooser opens.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();

        AlertDialog chooser = click(activity, R.id.select_color);
        AlertDialog own = clickIn(chooser, R.id.radio_colorset_neon_pallete);
        assertEquals("Own title", title(own));
        // The locked neon set is not selected: the chooser falls back to cold.
        assertTrue(((RadioButton) chooser.findViewById(R.id.radio_colorset_cold)).isChecked());
        assertFalse(((RadioButton) chooser.findViewById(R.id.radio_colorset_neon)).isChecked());
    }

    @Test
    public void closedDialogShowsAlternativeOwnAdWhenConfiguredAlwaysButNotWithinTenSeconds() throws Exception {
        MainActivity activity = startConfigured(
                CONFIG.replace("\"show_own_ads_always\": false", "\"show_own_ads_always\": true"));
        // The neutral button closes the sounds dialog. A second on the looper's clock then lets
        // the alternative own ad appear.
        press(click(activity, R.id.select_music), AlertDialog.BUTTON_NEUTRAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog alt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alt title", title(alt));
        press(alt, AlertDialog.BUTTON_NEGATIVE);

        AlertDialog sounds = click(activity, R.id.select_music);
        // This second close comes within ten seconds of the first, so no ad follows and the sounds
        // dialog stays the latest.
        press(sounds, AlertDialog.BUTTON_NEUTRAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(sounds, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sdkInterstitialShowsAboutOneCallInFourThenWaitsTenSeconds() throws Exception {
        MainActivity activity = start();
        AdsAdapter adapter = adsAdapter(activity);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        // Stops at the first call that puts up a dialog over the welcome. Every call before that
        // must return false, and the loop gives up after 100 calls.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == welcome; i++) {
            assertFalse(adapter.showInterstitialAd());
        }
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Interstitial", title(ad));
        ad.dismiss();
        // Twenty more calls right after the dismiss, with no time passing, must show nothing new.
        for (int i = 0; i < 20; i++) {
            adapter.showInterstitialAd();
        }
        assertSame(ad, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedSdkLoadShowsAlternativeOwnAd() throws Exception {
        // Set before start, so the interstitial load made during setup uses it. showInterstitialAd
        // is then expected to return true and show the alternative own ad.
        InterstitialAd.noFill = true;
        MainActivity activity = startConfigured(CONFIG);
        assertTrue(adsAdapter(activity).showInterstitialAd());
        assertEquals("Alt title", title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void bothDialogsLoadTheirBanners() throws Exception {
        MainActivity activity = start();
        AlertDialog chooser = click(activity, R.id.select_color);
        // One child in the AdView means the banner loaded. rewardStopsAdsUntilItsDaysHavePassed
        // expects 0 while a reward is active.
        assertEquals(1, ((AdView) chooser.findViewById(R.id.adView_color)).getChildCount());
        chooser.dismiss();
        AlertDialog sounds = click(activity, R.id.select_music);
        assertEquals(1, ((AdView) sounds.findViewById(R.id.adView_sound)).getChildCount());
    }

    @Test
    public void rewardStopsAdsUntilItsDaysHavePassed() throws Exception {
        MainActivity activity = start();
        adsAdapter(activity).onUserEarnedReward(new RewardItem() {});
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = click(activity, R.id.select_color);
        assertEquals(0, ((AdView) chooser.findViewById(R.id.adView_color)).getChildCount());
        chooser.dismiss();

        // One minute more than three days back, so the reward counts as expired and the banner
        // loads again.
        setLastRewarded(activity, System.currentTimeMillis() - Duration.ofDays(3).plusMinutes(1).toMillis());
        chooser = click(activity, R.id.select_color);
        assertEquals(1, ((AdView) chooser.findViewById(R.id.adView_color)).getChildCount());
    }

    @Test
    public void ownAdShowsConfigWithPictureAndOpensItsStorePage() throws Exception {
        MainActivity activity = startConfigured(CONFIG);
        assertTrue(adsAdapter(activity).showOwnAd());
        AlertDialog own = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Own title", title(own));
        assertEquals("Own message", ((TextView) own.findViewById(R.id.ad_text)).getText().toString());
        ImageView picture = own.findViewById(R.id.ad_image);
        android.graphics.drawable.Drawable placeholder = picture.getDrawable();
        // Picasso delivers its batch after a delay on the clock that Robolectric keeps.
        for (int i = 0; i < 200 && picture.getDrawable() == placeholder; i++) {
            // The real sleep lets Picasso's threads work. Each 50 ms idle moves Robolectric's
            // clock past the batch delay. Together they wait at most about 5 s of real time.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertNotSame(placeholder, picture.getDrawable());

        // Back closes the ad, and it can open again.
        own.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(adsAdapter(activity).showOwnAd());
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the store page of own_ad_play_appid from CONFIG.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", store.getDataString());
    }

    @Test
    public void emptyOrMissingConfigKeepsDefaults() throws Exception {
        try (AdsConfigServer empty = new AdsConfigServer("", PICTURE)) {
            AdsAdapter adapter = adsAdapter(start());
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // With an empty config body, waits up to 2 s for something to be posted to the main
            // looper and then runs it. The own ad must stay off.
            for (int i = 0; i < 80 && main.isIdle(); i++) {
                Thread.sleep(25);
            }
            main.idle();
            assertFalse(adapter.showOwnAd());
        }
        // A start with no server running also leaves the own ad off.
        assertFalse(adsAdapter(start()).showOwnAd());

        AdsAdapter adapter = adsAdapter(startConfigured(
                CONFIG.replace(", \"own_ad_alt_title\": \"Alt title\", \"own_ad_alt_message\": \"Alt message\"", "")));
        assertFalse(adapter.showOwnAdAlt(false));
        assertTrue(adapter.showOwnAd());
    }
}
