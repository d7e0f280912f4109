/*
 * Fetches a properties file over HTTP by app name and uses it in one of two ways: getVersion
 * compares its version entry with the installed versionCode, and getAdUrls copies four entries
 * into the public fields. Both go through load, which blocks the calling thread for up to the
 * connect and read timeouts. The same four fields also go to and from SharedPreferences and a
 * Bundle under the same keys, so the key names must stay in step across all four methods.
 */
package com.prilelix.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.prilelix.sadventure.GameConstants;
import com.prilelix.sadventure.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Asks the publisher's server (string resource serverURL) for <appName>.properties: the newest
 * versionCode and the internal ad's URLs. The loaded URLs stay null until a load succeeds; a
 * failed load keeps what was there.
 */
public class Storage {

	/**
	 * Applied separately to the connect and to each read, in milliseconds.
	 */
	private static final int TIMEOUT_MS = 3000;

	/**
	 * Used for the string resources and for looking up this package's versionCode.
	 */
	private Context context;
	public boolean playServicesAvailable;
	/**
	 * These four are written by getAdUrls, retrievePreferences and restoreState, and read by
	 * storePreferences and saveState.
	 */
	public String publisher;
	public String adUrl;
	public String targetUrl;
	public String downloadUrl;

	public Storage(Context context, boolean playServicesAvailable, boolean browserAvailable) {
		this.context = context;
		this.playServicesAvailable = playServicesAvailable;
	}

	public String getDefaultPublisher() {
		return context.getString(R.string.defaultPublisher);
	}

	public String getDefaultTargetURL() {
		return context.getString(R.string.defaultTargetURL);
	}

	public String getDefaultAdURL() {
		return context.getString(R.string.defaultAdURL);
	}

	/**
	 * Null when the server can't be reached or answers with an error.
	 */
	private Properties load(String appName) {
		HttpURLConnection connection = null;
		try {
			// Plain concatenation with no separator added: if serverURL ends in a slash and
			// appName is "x", the request is for x.properties under that path.
			URL url = new URL(context.getString(R.string.serverURL) + appName + ".properties");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			Properties properties = new Properties();
			// HttpURLConnection throws here for an error status, so an error answer ends up in the
			// catch below as null.
			InputStream in = connection.getInputStream();
			properties.load(in);
			in.close();
			return properties;
		} catch (Exception e) {
			// Every failure (a bad URL, I/O, parsing) is turned into null, and it is logged only
			// when SHOW_LOG is set.
			if (GameConstants.SHOW_LOG) Log.i("SudokuAdventure", "Storage: server not reached: " + e);
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is released either way.
			if (connection != null) connection.disconnect();
		}
	}

	/**
	 * True when the server offers a versionCode above this app's own.
	 */
	@SuppressWarnings("deprecation")
	public boolean getVersion(String appName) {
		Properties properties = load(appName);
		if (properties == null) {
			return false;
		}
		try {
			// A missing key becomes "", which parseInt rejects; the catch then returns false. For
			// example, "12" against an installed versionCode of 11 gives true.
			int version = Integer.parseInt(properties.getProperty("version", "").trim());
			// The int versionCode field is deprecated, which is why the method suppresses the
			// warning.
			return version > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each entry defaults to the field's current value, so a key absent from the file keeps the
	 * old value; a file with only adUrl changes only adUrl.
	 */
	public void getAdUrls(String appName) {
		Properties properties = load(appName);
		if (properties != null) {
			publisher = properties.getProperty("publisher", publisher);
			adUrl = properties.getProperty("adUrl", adUrl);
			targetUrl = properties.getProperty("targetUrl", targetUrl);
			downloadUrl = properties.getProperty("downloadUrl", downloadUrl);
		}
	}

	/**
	 * Keys must match storePreferences and saveState/restoreState.
	 */
	public void retrievePreferences(SharedPreferences prefs) {
		// A missing key keeps the current value rather than nulling it.
		publisher = prefs.getString("publisher", publisher);
		adUrl = prefs.getString("adUrl", adUrl);
		targetUrl = prefs.getString("targetUrl", targetUrl);
		downloadUrl = prefs.getString("downloadUrl", downloadUrl);
	}

	/**
	 * Only puts the values; the caller must still commit or apply the editor for them to be saved.
	 */
	public void storePreferences(SharedPreferences.Editor prefsWriter) {
		prefsWriter.putString("publisher", publisher);
		prefsWriter.putString("adUrl", adUrl);
		prefsWriter.putString("targetUrl", targetUrl);
		prefsWriter.putString("downloadUrl", downloadUrl);
	}

	public Bundle saveState() {
		Bundle bundle = new Bundle();
		bundle.putString("publisher", publisher);
		bundle.putString("adUrl", adUrl);
		bundle.putString("targetUrl", targetUrl);
		bundle.putString("downloadUrl", downloadUrl);
		return bundle;
	}

	public void restoreState(Bundle bundle) {
		if (bundle != null) {
			// Unlike getAdUrls and retrievePreferences, a key missing from the bundle sets its
			// field to null.
			publisher = bundle.getString("publisher");
			adUrl = bundle.getString("adUrl");
			targetUrl = bundle.getString("targetUrl");
			downloadUrl = bundle.getString("downloadUrl");
		} else {
			// No bundle means nothing was loaded: the defaults apply again.
			publisher = null;
			adUrl = null;
			targetUrl = null;
			downloadUrl = null;
		}
	}
}
