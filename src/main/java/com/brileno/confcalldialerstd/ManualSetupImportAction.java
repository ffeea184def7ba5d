/*
 * Turns an import code typed by the user into a shared configuration. The code is appended to a
 * fixed short-link prefix and expanded on a background thread through an expansion API whose base
 * address comes from preferences. The long address it returns is URL-decoded, stripped of a fixed
 * prefix and handed to SelectEntriesForImport, and this screen then closes. When expansion or
 * decoding fails, a long toast explains the problem and the screen stays open so the code can be
 * corrected.
 */
package com.brileno.confcalldialerstd;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.GenericHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ManualSetupImportAction extends AppCompatActivity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_setup_import_action);
	}
	
	public void onImportClicked(View v) {
		TextView text = (TextView)findViewById(R.id.setupImportCode);
		
		// A new task is created on every click, because an AsyncTask instance can be executed only
		// once.
		ShortenerHelper sh = new ShortenerHelper();
		sh.execute("http://goo.gl/"+text.getText());
	}
	
	private class ShortenerHelper extends AsyncTask<String, Void, String> {
		private static final String TAG = "ShortenerHelper";
		
		/**
		 * The request address is the stored API base, or GenericHelper.URL_SHORTENER_API when none
		 * is stored, plus the query parameters and the short link. Any exception from readLongUrl
		 * becomes null, which onPostExecute reports as no valid configuration.
		 */
		public String expandURL(String shortenedUrl) {
		    String API_URL = GenericHelper.getStringPreferenceValue(ManualSetupImportAction.this, GenericHelper.URL_SHORTENER_API_KEY, GenericHelper.URL_SHORTENER_API) + "?key=YOUR_API_KEY&shortUrl=";
		    
		    String reqUrl = API_URL + shortenedUrl;

		    try {
		        return GenericHelper.readLongUrl(reqUrl);
		    } catch (Exception e) {
		        // no expanded url is available
		        return null;
		    }
		}
	
		@Override
		protected String doInBackground(String... strURL) {
			// Runs off the UI thread and uses only the first argument that onImportClicked passes.
			return expandURL(strURL[0]);
		}
		
		@Override
        protected void onPostExecute(String result) {
			// A null result covers both a network failure and an unknown code.
			if (result == null) {
				Toast.makeText(getBaseContext(), "No valid configuration was found, please make sure that the import code is correct and that you have connection to the Internet",
	        			   Toast.LENGTH_LONG).show();
				return;
			}
			
			try {
				// Decoding happens before the prefix is removed, so the prefix is matched in its
				// plain form.
				String configurationString = URLDecoder.decode(result, "UTF-8").replace("http://config.app.example/", "");
				Intent selectEntriesIntent = new Intent(getBaseContext(), SelectEntriesForImport.class);
				selectEntriesIntent.putExtra(SelectEntriesForImport.ENTRIES_INPUT_KEY, configurationString);
				startActivity(selectEntriesIntent);
				// Finishing here means Back from the selection screen does not return to the code
				// entry.
				finish();							
			} catch (UnsupportedEncodingException e) {
				Toast.makeText(getBaseContext(), "Error while retrieving the configuration, please make sure that the import code is correct",
	        			   Toast.LENGTH_LONG).show();
				return;
			}
        }
	}
}
