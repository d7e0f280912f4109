/*
 * Records whether the user declared themselves an adult and when, and treats that declaration as
 * valid for one year. checkAge lazily builds a modal kid/adult dialog. onClick stores the choice,
 * closes the dialog and reports userIsAdult back to the app. The state can be saved and restored
 * through either SharedPreferences or a Bundle, under the same two keys.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.prilelix.sadventure.GameConstants;
import com.prilelix.sadventure.R;
import com.prilelix.sadventure.aSudoku;

import java.util.Calendar;

public class AgeVerification implements View.OnClickListener {

	private aSudoku app;
	private boolean isAdult = false;
	private Calendar lastConfirmed;
	private Dialog verification;

	/**
	 * Sets lastConfirmed ten years in the past, so confirmationIsValid stays false until a choice
	 * is made or state is restored.
	 */
	public AgeVerification(aSudoku app) {
		this.app = app;
		lastConfirmed = Calendar.getInstance();
		lastConfirmed.set(Calendar.YEAR, lastConfirmed.get(Calendar.YEAR) - 10);
		if(GameConstants.SHOW_LOG) Log.i("SudokuAdventure", "Age Verification - Initialize lastConfirmed date to " + lastConfirmed.toString());
	}

	/**
	 * Both the stored flag and a current confirmation are needed, so an adult choice made more
	 * than a year ago reads as not adult.
	 */
	public boolean userIsAdult() {
		return this.isAdult && this.confirmationIsValid();
	}

	/**
	 * The check is valid only if lastConfirmed is strictly after this same moment one year ago. A
	 * confirmation exactly one year old already fails.
	 */
	public boolean confirmationIsValid() {
		Calendar lastYear = Calendar.getInstance();
		lastYear.set(Calendar.YEAR, lastYear.get(Calendar.YEAR) - 1);
		if(GameConstants.SHOW_LOG){
			Log.i("SudokuAdventure", "Age Verification - confirmationIsValid()");
			Log.i("SudokuAdventure", "Last Year = " + lastYear.toString());
			Log.i("SudokuAdventure", "Last Confirmed = " + lastConfirmed.toString());
			Log.i("SudokuAdventure", "confirmationIsValid = " + String.valueOf(lastConfirmed.after(lastYear)));
		}
		return lastConfirmed.after(lastYear);
	}

	/**
	 * Stamping the current time restarts the one-year validity window.
	 */
	private void setValues(boolean isAdult) {
		this.isAdult = isAdult;
		this.lastConfirmed = Calendar.getInstance();
	}

	public void checkAge() {
		// The dialog is built on the first call and reused afterwards.
		if (verification == null) {
			// Initialize dialog
			verification = new Dialog(this.app, R.style.TitleDialog);
			verification.setContentView(R.layout.age_verification_dialog);
			// Outside touches and the back key are both disabled, so the user has to pick kid or
			// adult.
			verification.setCanceledOnTouchOutside(false);
			verification.setCancelable(false);
			verification.setTitle(R.string.ageVerificationTitle);
			TextView text=verification.findViewById(R.id.ageVerificationTextView);
			text.setMovementMethod(LinkMovementMethod.getInstance());
			// buttons and layouts for the "kid" and "adult" choices
			verification.findViewById(R.id.button_kid).setOnClickListener(this);
			verification.findViewById(R.id.button_adult).setOnClickListener(this);
			verification.findViewById(R.id.layout_kid).setOnClickListener(this);
			verification.findViewById(R.id.layout_adult).setOnClickListener(this);
		}
		// The dialog is not shown twice, and it is not shown over an activity that is finishing.
		if ((!verification.isShowing()) && (!app.isFinishing())) {
			verification.show();
		}
	}

	@Override
	public void onClick(View v) {
		// The button and its surrounding layout both count as the same choice. Any other view
		// leaves the stored values unchanged but still closes the dialog and reports.
		if(v.getId() == R.id.button_kid || v.getId() == R.id.layout_kid) {			
			setValues(false);
		} else if(v.getId() == R.id.button_adult || v.getId() == R.id.layout_adult) {		
			setValues(true);
		}
		if (verification.isShowing()) {
			verification.dismiss();
		}
		// Right after a choice, lastConfirmed is now, so the reported value equals the choice.
		app.actionAgeVerificationStatus( userIsAdult() );
	}

	public void saveToPreferences(SharedPreferences.Editor prefsWriter) {
		prefsWriter.putLong("lastConfirmed", this.lastConfirmed.getTimeInMillis());
		prefsWriter.putBoolean("isAdult", this.isAdult);		
	}

	public void getFromPreferences(SharedPreferences prefs) {
		// Missing keys give 0 (the epoch) and false, which makes the confirmation invalid and the
		// user not adult.
		this.lastConfirmed.setTimeInMillis(prefs.getLong("lastConfirmed", 0));
		this.isAdult = prefs.getBoolean("isAdult", false);		
	}	

	public void restoreState(Bundle bundle) {
		if(bundle != null) {
			this.lastConfirmed.setTimeInMillis(bundle.getLong("lastConfirmed", 0));
			this.isAdult = bundle.getBoolean("isAdult",false);
		} else {
			// A null bundle resets to the epoch and not adult, the same as an empty preferences
			// store.
			this.lastConfirmed.setTimeInMillis(0);
			this.isAdult = false;
		}
	}

	/**
	 * Uses the same keys as saveToPreferences.
	 */
	public Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putLong("lastConfirmed", this.lastConfirmed.getTimeInMillis());
		bundle.putBoolean("isAdult", this.isAdult);
		return bundle;
	}
}
