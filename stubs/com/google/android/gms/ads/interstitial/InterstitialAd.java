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
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private FullScreenContentCallback callback;

	private InterstitialAd(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
		MAIN.post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
	}

	public void setFullScreenContentCallback(FullScreenContentCallback callback) {
		this.callback = callback;
	}

	public void show(Activity activity) {
		FullScreenContentCallback shown = callback;
		if (shown != null) {
			shown.onAdShowedFullScreenContent();
			MAIN.post(shown::onAdDismissedFullScreenContent);
		}
	}
}
