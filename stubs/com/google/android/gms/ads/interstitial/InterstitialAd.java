// Stand-in for the ads SDK's interstitial (ad service, not served here): every request is filled
// on the main looper; a shown ad is closed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
	private static int timesShown = 0;
	private FullScreenContentCallback callback;

	/** How many interstitials were shown in this process. */
	public static int timesShown() {
		return timesShown;
	}

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
		new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd()));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		timesShown++;
		FullScreenContentCallback shown = callback;
		if (shown != null) {
			shown.onAdShowedFullScreenContent();
			new Handler(Looper.getMainLooper()).post(shown::onAdDismissedFullScreenContent);
		}
	}
}
