// Stand-in for the consent SDK's form (an ad service's consent form, not served here): shown, the
// player consents and the form is dismissed without error.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentForm {
	private final ConsentInformation consentInformation;

	ConsentForm(ConsentInformation consentInformation) {
		this.consentInformation = consentInformation;
	}

	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}

	public void show(Activity activity, OnConsentFormDismissedListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			consentInformation.consent();
			listener.onConsentFormDismissed(null);
		});
	}
}
