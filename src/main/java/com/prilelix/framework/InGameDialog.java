/*
 * Shows an in-game list dialog with two entries. Position 0 resets the game and position 1 shows
 * the solution through the aSudoku callback, and either tap closes the dialog.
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

public class InGameDialog extends Dialog implements AdapterView.OnItemClickListener {

	private String[] settings;
	private aSudoku callBack;
	public ListView listView;
	ArrayAdapter<String> arrayAdapter; 
	public InGameDialog(Context context, aSudoku callBack){
		super(context);
		setTitle(callBack.getRString(R.string.inGame));
		this.callBack = callBack;
		settings = new String[]{callBack.getRString(R.string.reset), callBack.getRString(R.string.showSolution)};
		listView = new ListView(context);
		arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settings);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(this);
		setContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * Cancelling goes straight to dismiss.
	 */
	@Override
	public void cancel() {
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The indices must match the order of the settings array built in the constructor.
		if (position == 0){
			callBack.resetGame();
			dismiss();
		}
		else if(position == 1){
			callBack.showSolution();
			dismiss();
		}
	}

}
