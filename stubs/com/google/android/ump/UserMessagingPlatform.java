// Stand-in for the consent SDK's entry point (an ad service's consent form, not served here): one
// ConsentInformation for the application; forms load on the main looper.
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
	private static Context application;
	private static ConsentInformation consentInformation;

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError formError);
	}

	public static synchronized ConsentInformation getConsentInformation(Context context) {
		if (consentInformation == null || application != context.getApplicationContext()) {
			application = context.getApplicationContext();
			consentInformation = new ConsentInformation();
		}
		return consentInformation;
	}

	public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
			OnConsentFormLoadFailureListener failure) {
		ConsentForm form = new ConsentForm(getConsentInformation(context));
		new Handler(Looper.getMainLooper()).post(() -> success.onConsentFormLoadSuccess(form));
	}
}
