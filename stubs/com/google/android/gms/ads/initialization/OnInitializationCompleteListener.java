// Stand-in for the ads SDK's initialisation listener (ad service, not served here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus status);
}
