/*
 * Declares what the app calls on its ad adapter: settings setup, loading interstitial,
 * rewarded-interstitial and banner ads, and showing interstitials, a rewarded prompt or a house
 * ad.
 */
package com.belletro.apps.nightlampmulticolor.ads;

import android.view.View;

import androidx.annotation.NonNull;

public interface IAdsAdapter {

    public void configure();

    void loadInterstitialAd();

    public boolean showInterstitialAd();

    public void delayedShowInterstitialAd(long delayMillis);

    void loadRewardedInterstitialAd();

    void loadAndShowBanner(@NonNull View view, int adViewId);

    public boolean showRewardedInterstitialPopup();

    public boolean showRewardedInterstitialPopup(String title, String message);

    public boolean showOwnAd();
}
