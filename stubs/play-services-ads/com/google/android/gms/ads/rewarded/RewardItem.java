// Stand-in for the Google Mobile Ads SDK, which no registry here serves: a reward, of which the app reads nothing.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
