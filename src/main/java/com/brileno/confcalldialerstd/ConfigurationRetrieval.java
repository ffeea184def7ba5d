/*
 * Imports gateway configurations delivered as a link in this activity's intent data. A plain link
 * carries the URL-encoded configuration after a fixed prefix: the text is decoded, shown for
 * confirmation, and on OK written through DatabaseHelper.importGateways. A versioned link is
 * instead rewritten to a short-link address and expanded on a background thread by
 * ShortenerHelper, and the decoded result goes to SelectEntriesForImport so the user can choose
 * entries. Each path finishes the activity once it is done or dismissed.
 */
package com.brileno.confcalldialerstd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.GenericHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ConfigurationRetrieval extends Activity {

	private static final String TAG = "ConfigurationRetrieval";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String urlQuery = getIntent().getDataString();

		Log.i(TAG, "Data:" + urlQuery);

		// The versioned prefix is checked first; any other data takes the direct-import path.
		if(urlQuery.indexOf("http://config.dialer.example/v2/") > -1) {
			String shortenerUrl = urlQuery.replace("http://config.dialer.example/v2/", "http://goo.gl/");
			new ShortenerHelper().execute(shortenerUrl);
		} else {

			String patternStr = "http://config.dialer.example/";
			urlQuery = urlQuery.replace(patternStr, "");
			// Single-argument URLDecoder.decode turns %XX escapes back into characters and '+'
			// into spaces.
			final String decodedConfigurationString = URLDecoder.decode(urlQuery);
			new AlertDialog.Builder(this)
					.setMessage("Import the following gateway configuration?\n\n" + decodedConfigurationString)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							importConfiguration(decodedConfigurationString);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					})
					.show();
		}
	}

	/**
	 * Runs on the dialog's OK button; the toast appends the returned count to the imported
	 * message, and a count above zero sets the static MainActivity.gatewaysNeedRefreshing flag.
	 */
	private void importConfiguration(String decodedConfigurationString) {
		DatabaseHelper db = DatabaseHelper.getInstance(this, getResources());
		int importedEntriesCount = db.importGateways(decodedConfigurationString);

		Resources resources = this.getResources();
		String importResultMessage =
				resources.getString(R.string.shareConfigurationImported) + " " +
						importedEntriesCount;

		if(importedEntriesCount > 0) {
			MainActivity.gatewaysNeedRefreshing = true;
		}

		Toast.makeText(this, importResultMessage, Toast.LENGTH_LONG).show();

		finish();
	}

	/**
	 * doInBackground expands the link off the main thread; onPostExecute runs back on the main
	 * thread, starts SelectEntriesForImport and finishes the outer activity.
	 */
	private class ShortenerHelper extends AsyncTask<String, Void, String>{

		private static final String TAG = "ShortenerHelper";

		@Override
		protected String doInBackground(String... params) {
			String shortUrl  = params[0];

			return expandURL(shortUrl);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				String enc = "UTF-8";

				String patternStr = "http://config.dialer.example/";
				// The expanded address is decoded as UTF-8 and stripped of the configuration
				// prefix, which leaves only the entries; after a failed expansion the empty string
				// is passed on.
				String decodedConfigurationString = URLDecoder.decode(result, enc).replace(patternStr, "");
				Intent selectEntriesIntent = new Intent(getBaseContext(), SelectEntriesForImport.class);
				selectEntriesIntent.putExtra("entriesInput", decodedConfigurationString);
				startActivity(selectEntriesIntent);
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(getBaseContext(), "Error in ConfigurationRetrieval.onPostExecute occured - please try reinstalling the app", Toast.LENGTH_LONG).show();
			}

			finish();
		}

		public String expandURL(String shortURL)
		{
			String apiKey = "YOUR_API_KEY";
			// The request address comes from the URL_SHORTENER_API_KEY preference, falling back to
			// GenericHelper.URL_SHORTENER_API, with key and shortUrl query parameters appended.
			String googShortUrl = GenericHelper.getStringPreferenceValue(ConfigurationRetrieval.this, GenericHelper.URL_SHORTENER_API_KEY, GenericHelper.URL_SHORTENER_API) + "?key=" + apiKey + "&shortUrl=" + shortURL;
			String longURL = "";
			try {
				longURL = GenericHelper.readLongUrl(googShortUrl);
			} catch (Exception e) {
				// Any failure is logged and leaves the result as the empty string.
				Log.e(TAG, "Could not expand " + shortURL + " - " + e.getMessage());
			}
			return longURL;
		}
	}
}
