// Stand-in for the consent SDK's consent state (an ad service's consent form, not served here):
// the player is treated as one for whom consent is required, as in the EEA.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private int consentStatus = ConsentStatus.UNKNOWN;
	private boolean consentFormAvailable = false;
	private int formShowCount = 0;

	public static class ConsentStatus {
		public static final int UNKNOWN = 0;
		public static final int NOT_REQUIRED = 1;
		public static final int REQUIRED = 2;
		public static final int OBTAINED = 3;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	public int getConsentStatus() {
		return consentStatus;
	}

	/** The player consented in a shown form. */
	void consent() {
		consentStatus = ConsentStatus.OBTAINED;
		formShowCount++;
	}

	public int getFormShowCount() {
		return formShowCount;
	}

	public boolean isConsentFormAvailable() {
		return consentFormAvailable;
	}

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (consentStatus == ConsentStatus.UNKNOWN) {
				consentStatus = ConsentStatus.REQUIRED;
			}
			consentFormAvailable = true;
			success.onConsentInfoUpdateSuccess();
		});
	}
}
