// Stand-in for the consent SDK's error (an ad service's consent form, not served here).
package com.google.android.ump;

public class FormError {
	private final String message;

	public FormError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
