/*
 * Builds the "About" list dialog and sends each tap to the aSudoku callback. The number of entries
 * depends on whether a browser is available and on the age and consent state. The entries are, in
 * order, about, more games, age verification and ad choices, and onItemClick picks the action by
 * list position. That order must therefore stay the same in both places. Every handled tap closes
 * the dialog.
 */
package com.prilelix.framework;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prilelix.sadventure.R;
import com.prilelix.sadventure.aSudoku;
import com.google.android.ump.ConsentInformation;

@SuppressWarnings("deprecation")
public class AboutDialog extends Dialog implements AdapterView.OnItemClickListener {

	private String[] settings;
	private aSudoku callBack;
	public ListView listView;
	ArrayAdapter<String> arrayAdapter; 
	
	public AboutDialog(Context context, aSudoku callBack){
		super(context);
		this.callBack = callBack;
		
		setTitle(callBack.getRString(R.string.about));
		
		boolean browserAvailable = callBack.browserAvailable();
		// Starts true but is only read when browserAvailable is true, and in that case the next
		// block always overwrites it.
		boolean isEEA = true; 
		
		if (browserAvailable){
			// Ad choices are offered unless a confirmed minor is using the app, and only when consent is obtained or required
			isEEA = !(callBack.ageVerification.confirmationIsValid() && !callBack.ageVerification.userIsAdult()) && (callBack.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED || callBack.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED);
		}
		
		// There are three list sizes: two entries with no browser, three when isEEA is false, and
		// four otherwise. For example, a browser, consent status REQUIRED and no confirmed minor
		// gives all four.
		if (!browserAvailable){
			settings = new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.moreGames)};
		}
		else if (!isEEA){
			settings = new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.moreGames), callBack.getRString(R.string.menuAgeVerification)};
		}
		else{
			settings = new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.moreGames), callBack.getRString(R.string.menuAgeVerification), callBack.getRString(R.string.menuAdChoices)};
		}
				
		listView = new ListView(context);
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settings);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Cancelling (for example with the back key) goes straight to dismiss.
	 */
	@Override
	public void cancel() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the order of settings, so position 3 can only be tapped when the
		// four-entry list was built.
		if (position == 0){
			callBack.innerShowAbout();
			dismiss();
		}
		else if (position == 1){
			// Browser availability is checked again at tap time, so if it has since become false
			// the tap shows a toast instead.
			if (callBack.browserAvailable()){
				callBack.moreGames();
			}
			else{
				callBack.showToast(callBack.getRString(R.string.optionNotAvailable));
			}
			dismiss();
		}
		else if (position == 2){
			if (callBack.browserAvailable()){
				callBack.ageVerification.checkAge();
			}
			else{
				callBack.showToast(callBack.getRString(R.string.optionNotAvailable));
			}
			dismiss();
		}
		else if (position == 3){
			callBack.loadConsentForm(true);
			dismiss();
		}
	}

}
