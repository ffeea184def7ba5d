/*
 * Edits one preference that stores a list of strings joined by a separator. The "dataType" extra
 * picks the preference key, its default list, the title and the separator; any unrecognised or
 * missing type manages the exact PIN length list. refreshPrefixes splits the stored string into
 * the list. Add appends the typed value, a tap copies an entry into the input field, and a long
 * press offers Delete. After each change the list reloads and scrolls to its last entry.
 */
package com.brileno.confcalldialerstd;

import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneria.ccd.GenericHelper;

import java.util.ArrayList;

public class ManagedPreferenceListActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String EXTRA_DATA_TYPE = "dataType";
	private static final String DATA_TYPE_CONF_CODE = "confCode";
	private static final String DATA_TYPE_LEADER_PIN = "leaderPin";
	private static final String DATA_TYPE_EXACT_PIN_LENGTH = "exactPin";
	private static final String DATA_TYPE_EXACT_CONF_CODE_LENGTH = "exactConfCode";
	private static final String DATA_TYPE_REGEXP = "regExp";
	private static final String DATA_TYPE_PHONE_NUM_PREF = "phoneNumPref";
	private String settingsManaged;
	private String defaultSettingsValues;
	private String dataSeparator;

	private ArrayList<String> prefixes;
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_managed_preference_list);

		((Button)findViewById(R.id.buttonAdd)).setOnClickListener(this);
		((Button)findViewById(R.id.close)).setOnClickListener(this);

		String dataType = getIntent().getExtras().getString(EXTRA_DATA_TYPE);

		// Most lists use ";". Regular expressions get a longer separator because they can contain
		// ";" themselves.
		dataSeparator = ";";

		if (DATA_TYPE_CONF_CODE.equals(dataType)) {
			settingsManaged = "conf_code_prefixes";
			// Entries such as " pin " and " id " keep their spaces, because refreshPrefixes does
			// not trim.
			defaultSettingsValues = "conference code;bridge;call code;conf code;passcode; pin ;participant access code;"
					+ "participant access code:;attendee access code;attendee access code:;conference id:; id ;"
					+ "meeting number:;ConferenceID:;PIN:";
			setTitle(getResources().getString(R.string.title_activity_managed_preference_list));
		} else if (DATA_TYPE_LEADER_PIN.equals(dataType)) {
			settingsManaged = "leader_pin_prefixes";
			defaultSettingsValues = "leader pin;leader";
			setTitle(getResources().getString(R.string.title_activity_managed_preference_list_leader_pins));
		} else if (DATA_TYPE_EXACT_CONF_CODE_LENGTH.equals(dataType)) {
			settingsManaged = "exactConfCodeLengthList";
			defaultSettingsValues = "";
			setTitle(getResources().getString(R.string.pref_exact_conf_code_length));
		} else if (DATA_TYPE_REGEXP.equals(dataType)) {
			settingsManaged = "customRegexps";
			defaultSettingsValues = "";
			setTitle(getResources().getString(R.string.pref_reg_exp_title));
			dataSeparator = "<--SEP-->";
		} else if (DATA_TYPE_PHONE_NUM_PREF.equals(dataType)) {
			settingsManaged = "phone_num_prefixes";
			defaultSettingsValues = "";
			setTitle(getResources().getString(R.string.title_phone_num_prefixes_mgmt));
		} else {
			// Fallback for any other or missing dataType.
			settingsManaged = "exactPinLengthList";
			defaultSettingsValues = "";
			setTitle(getResources().getString(R.string.pref_exact_pin_length));
		}

		// refreshPrefixes later assigns a new list to this field. The adapter keeps this first
		// list, and each refresh refills it with the same entries in the same order, so a row
		// position indexes both lists.
		prefixes = new ArrayList<String>();

		final ListView preferenceItems = (ListView) findViewById(R.id.preferenceItemsList);
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, prefixes);
		preferenceItems.setAdapter(adapter);

		refreshPrefixes();

		preferenceItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {

				((EditText)findViewById(R.id.newPreference)).setText(adapter.getItem(position));
			}
		});

		preferenceItems.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {

				//Creating the instance of PopupMenu
				PopupMenu popup = new PopupMenu(view.getContext(), view);
				Menu menu = popup.getMenu();
				menu.add(getResources().getString(R.string.delete));

				//registering popup with OnMenuItemClickListener
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The entry is removed by its text, taken from prefixes at the pressed
						// position.
						GenericHelper.removeItemFromMultiStringPrefence(parent.getContext(), settingsManaged, prefixes.get(position),
								defaultSettingsValues, dataSeparator);
						refreshPrefixes();
						adapter.notifyDataSetChanged();
						((ListView)findViewById(R.id.preferenceItemsList)).setSelection(adapter.getCount() - 1);
						return true;
					}
				});
				popup.show();

				return true;
			}
		});


		// Length lists take digits only.
		if (DATA_TYPE_EXACT_PIN_LENGTH.equals(dataType) || DATA_TYPE_EXACT_CONF_CODE_LENGTH.equals(dataType)) {
			((EditText)findViewById(R.id.newPreference)).setInputType(InputType.TYPE_CLASS_NUMBER);
			((EditText)findViewById(R.id.newPreference)).setHint(getString(R.string.pref_exact_add_field_suggestion));
		} else {
			((EditText)findViewById(R.id.newPreference)).setInputType(InputType.TYPE_CLASS_TEXT);
		}

	}

	private void refreshPrefixes() {

		// split treats the separator as a regular expression; neither ";" nor "<--SEP-->" contains
		// special characters. Trailing empty strings are dropped by split.
		String[] prefixesArray = GenericHelper.getStringPreferenceValue(this,
				settingsManaged,
				defaultSettingsValues).split(dataSeparator);

		prefixes = new ArrayList<String>();

		if (prefixesArray != null && prefixesArray.length > 0) {
			for (int i = 0; i < prefixesArray.length; i++) {

				// Removes empty pieces from the middle: "a;;b" gives a and b. An empty stored
				// string gives no entries.
				if (prefixesArray[i].length() > 0) {
					prefixes.add(prefixesArray[i]);
				}
			}
		}

		// Refills the adapter's own list in place so the ListView shows the new entries.
		adapter.clear();
		adapter.addAll(prefixes);
	}

	public void onCloseButtonPressed(View v) {
		finish();
	}

	public void onAddButtonPressed(View v) {

		EditText pref = ((EditText) findViewById(R.id.newPreference));

		String prefString = pref.getText().toString();

		// Only a completely empty input is ignored.
		if (!"".equals(prefString)) {

			pref.setText("");

			// get existing value if there is any. Nothing stored reads as the default list that
			// the screen shows, so the first added entry is appended to it.
			String currentPrefStringInPrefs = GenericHelper.getStringPreferenceValue(this,
					settingsManaged,
					defaultSettingsValues);

			// With "leader pin;leader" stored, adding "chair" saves "leader pin;leader;chair".
			// With "x;" stored, it saves "x;chair". When the stored string is empty, the new value
			// is saved alone.
			if (!"".equals(currentPrefStringInPrefs)) {
				if (currentPrefStringInPrefs.trim().endsWith(dataSeparator)) {
					prefString = currentPrefStringInPrefs + prefString;
				} else {
					prefString = currentPrefStringInPrefs + dataSeparator + prefString;
				}
			}

			GenericHelper.setStringPreferenceValue(this, settingsManaged, prefString);

			refreshPrefixes();

			adapter.notifyDataSetChanged();

			((ListView)findViewById(R.id.preferenceItemsList)).setSelection(adapter.getCount()-1);
		}
	}

	@Override
	public void onClick(View v) {

		// Both buttons use this listener, so any view other than Add closes the screen.
		if (v.getId() == R.id.buttonAdd) {
			onAddButtonPressed(v);
		} else {
			onCloseButtonPressed(v);
		}
	}
}
