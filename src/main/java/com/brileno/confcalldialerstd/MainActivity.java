/*
 * Runs the main screen of a conference-call dialer, with three tabs that list today's calendar
 * events, the dial-in gateways stored in the database, and saved favorites. Their rows and popup
 * menus start calls, open edit screens or delete records. onCreate builds the toolbar, drawer and
 * tabs, then askForPermission runs loadApplication once reading the calendar is allowed, and
 * loadApplication fills the three lists and wires up tab switching. The public static refresh
 * flags are read in onResume to rebuild stale lists, and EventRefreshTask reloads events on a
 * worker thread before rebuilding the event and favorites lists on the UI thread. The list data,
 * the menu and the tab host sit in static fields, so they are shared class-wide rather than per
 * activity instance.
 */
package com.brileno.confcalldialerstd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixneria.ccd.CalendarInfoHelper;
import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.DialHelper;
import com.ixneria.ccd.GenericHelper;
import com.ixneria.ccd.SettingsHelper;
import com.ixneria.ccd.ToastHelper;
import com.ixneria.ccd.activity.EditFavorite;
import com.ixneria.ccd.activity.FeedbackActivity;
import com.ixneria.ccd.activity.ViewEventActivity;
import com.ixneria.ccd.bean.BridgeEntries;
import com.ixneria.ccd.bean.CalendarInfoBean;
import com.ixneria.ccd.bean.EventEntries;
import com.ixneria.ccd.bean.EventEntry;
import com.ixneria.ccd.bean.FavoriteBean;
import com.ixneria.ccd.view.FavoritesListAdapter;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import io.fabric.sdk.android.Fabric;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for both the my-conference-call button and the floating add button,
 * and onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity  implements View.OnClickListener{

    /**
     * The navigation drawer, opened by the toolbar's home button and closed as soon as a drawer
     * item is chosen; onCreate assigns it twice from the same layout id.
     */
    private DrawerLayout mDrawerLayout;

    /**
     * Stays null until fillGatewayTab runs, which only happens inside loadApplication after
     * calendar permission is granted; onResume checks it for null, but the event popup menu reads
     * it directly and relies on loadApplication having filled the gateway tab first.
     */
    private static BridgeEntries bridgeEntries;
    /**
     * Medium-length date in the default locale, used as the activity title in both onCreate and
     * onResume.
     */
    private static final DateFormat todayDisplayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Created by fillEventsTab; the event list's click handlers index eventEntries.eventEntries by
     * list position, so the list adapter must be built from this same object for positions to
     * match.
     */
    public static EventEntries eventEntries;
    /**
     * When true, or when eventEntries reports needsRefreshing, onResume starts an
     * EventRefreshTask; nothing in this class sets it back to false.
     */
    public static boolean eventEntriesNeedRefreshing;

    /**
     * Read by onResume to rebuild the favorites list, and cleared both there and in
     * EventRefreshTask.onPostExecute after the list is rebuilt.
     */
    public static boolean favoritesNeedRefreshing;

    /**
     * onResume only acts on it while bridgeEntries exists; if the gateway tab has not been filled
     * yet, the flag stays set until a later resume can handle it.
     */
    public static boolean gatewaysNeedRefreshing;
    private static final String TAG = "MainActivity";

    /**
     * Passed to requestPermissions; onRequestPermissionsResult acts on the calendar code only.
     */
    private static final int PERMISSIONS_REQUEST_READ_CALENDAR = 100;
    /**
     * Used for every call placed on API 23 and later when the phone permission is missing;
     * onRequestPermissionsResult has no case for it, so granting the permission does not start the
     * call that was tapped.
     */
    private static final int PERMISSIONS_REQUEST_CALL_PHONE = 101;

    /**
     * Tabs are added in a fixed order: index 0 is today's events, 1 the gateways and 2 the
     * favorites. addButtonClicked and the start-with-favorites option rely on these indexes.
     */
    private static TabHost tabHost;


    /**
     * Reloaded from the database each time the favorites list is rebuilt: when the tab is filled,
     * after a delete, in onResume and in EventRefreshTask.
     */
    private static ArrayList<FavoriteBean> favorites;

    /**
     * Holds the last menu passed to onCreateOptionsMenu.
     */
    private static Menu menu;


    /**
     * Forces portrait again after every configuration change delivered to this activity. The
     * platform only calls this method for changes the activity declares it handles itself.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
    }


    /**
     * Each of the three refresh blocks below runs independently. Any exception is logged rather
     * than thrown, so a failed refresh leaves the previous list on screen and the activity still
     * resumes. The title is reset so it shows the current date if the app stays open past
     * midnight.
     */
    public void onResume() {
        super.onResume();
        try {
            Log.d(TAG, "onResume");
            setTitle(todayDisplayFormat.format(new Date()));
            ToastHelper.updateCurrentView(this);

            // eventEntries is null until permission has been granted and the events tab filled, so
            // no refresh is tried before then.
            if (eventEntries != null) {
                if (eventEntriesNeedRefreshing || (eventEntries.needsRefreshing)) {
                    // The progress bar is hidden again in EventRefreshTask.onPostExecute once the
                    // new list is in place.
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    new EventRefreshTask().execute();
                }
            }

            if (gatewaysNeedRefreshing && bridgeEntries != null) {
                Log.d(TAG, "Refreshing the list of bridges");
                final ListView bridgesList = (ListView) findViewById(R.id.bridgesList);
                // The gateway entries are reloaded from the database, then a new adapter replaces
                // the old one. The keys isDefault and location are bound by position to the row's
                // checkbox and label.
                bridgeEntries.refreshBridgeEntries();
                String[] from = {"isDefault", "location"};
                ListAdapter bridgeListAdapter = new BridgeListItemAdapter(this, bridgeEntries.getEntriesForList(), R.layout.list_row, from, new int[]{R.id.rowCheckBox, R.id.rowLabel});

                bridgesList.setAdapter(bridgeListAdapter);

                bridgesList.invalidate();

                gatewaysNeedRefreshing = false;
            }


            // Only the adapter is swapped, so the click and long-click listeners set up in
            // fillFavoritesTab stay attached to the list.
            if (favoritesNeedRefreshing) {

                //In case something changed update the favorites display
                favorites = DatabaseHelper.getInstance(this, getResources()).getFavorites();
                ArrayList<Map<String, String>> favoriteRows = new ArrayList<Map<String, String>>();

                for (FavoriteBean favorite : favorites) {
                    favoriteRows.add(favorite.getData());
                }
                // Using custom Adapter for Conference favorites list
                ListAdapter favoritesListAdapter = new FavoritesListAdapter(this, favoriteRows, R.layout.list_row, new String[]{}, new int[]{});

                ListView favoritesList = (ListView) findViewById(R.id.favoritesList);
                favoritesList.setAdapter(favoritesListAdapter);
                favoritesList.invalidate();

                favoritesNeedRefreshing = false;
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }



    /**
     * Order matters here. Fabric is set up before any Crashlytics call, setContentView comes
     * before any findViewById, and tabHost.setup() must run before tabs are added because the
     * TabHost comes from a layout. askForPermission comes after the tabs exist because
     * loadApplication uses tabHost.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting has to be set up before the Crashlytics calls that follow, including the
        // ones in the catch blocks.
        Fabric.with(this, new Crashlytics());

        // Set the Crashlytics user identifier
        try {
            Crashlytics.setUserIdentifier("android_id");
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        setTitle(todayDisplayFormat.format(new Date()));
        setContentView(R.layout.activity_main);

        try
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
            // 0xFFFFFFFF is ARGB for fully opaque white.
            toolbar.setTitleTextColor(0xFFFFFFFF);
            setSupportActionBar(toolbar);

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }

        // getSupportActionBar only returns a bar once setSupportActionBar has run, so if the
        // toolbar block above failed, the null bar's exception is caught and logged here.
        try
        {
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_menu);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }


        //Initialize the toast tracker
        ToastHelper.updateCurrentView(this);

        // Seeds the default code and leader-pin prefix lists before any events are loaded.
        setBasicPreferences();

        tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setup();

        //Tab 1
        TabHost.TabSpec spec = tabHost.newTabSpec("Tab 1");
        spec.setContent(R.id.tab1);
        spec.setIndicator(getResources().getString(R.string.tab_today_calls));

        //Tab 2
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Tab 2");
        spec2.setIndicator(getResources().getString(R.string.tab_gateway_config));

        spec2.setContent(R.id.tab2);


        //Tab 3
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Tab 3");
        spec3.setIndicator(getResources().getString(R.string.tab_favorites));
        spec3.setContent(R.id.tab3);

        //Add tabs
        tabHost.addTab(spec);
        tabHost.addTab(spec2);
        tabHost.addTab(spec3);

        // Index 2 is the favorites tab, so this option opens the screen on favorites instead of
        // today's events.
        boolean startWithFavorites = GenericHelper.getBooleanPreferenceValue(this, "pref_start_with_favorites", false);
        if (startWithFavorites) {
            tabHost.setCurrentTab(2);
        }

        // Either fills the lists right away or waits for onRequestPermissionsResult; until then
        // the three lists are empty and the static data fields stay null.
        askForPermission();

        //Setup the notifications service
        GenericHelper.setupTheNotificationService(this);

        // Assigned again here, so the drawer is available to the listener even if the earlier try
        // block failed before reaching its own assignment.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The chosen item is marked checked and the drawer closed before the action
                // starts, so the drawer is already shut when the user comes back.
                menuItem.setChecked(true);
                // close drawer when item is tapped
                mDrawerLayout.closeDrawers();

                // Settings returns at once, while the other cases break out to the final return;
                // either way the tap counts as handled.
                switch (menuItem.getItemId()) {
                    case R.id.menu_help: {
                        Answers.getInstance().logCustom(new CustomEvent("Help"));
                        // Opens the help page in an external viewer; if no app can take the
                        // intent, the error is logged and a toast asks the user to open the page
                        // by hand.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("http://help.example/guide"));
                            startActivity(i);
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                            Toast.makeText(getBaseContext(), "There was a problem in opening help page http://help.example/guide, please open it in your browser manually", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    case R.id.menu_settings:
                        Intent settingsIntent = new Intent(getBaseContext(), PreferencesActivity.class);
                        startActivity(settingsIntent);
                        return true;

                    case R.id.automaticConfigImportMenu: {
                        Answers.getInstance().logCustom(new CustomEvent("Automatic import"));
                        Intent automaticImportDialogIntent = new Intent(getBaseContext(), AutomaticGatewayImportDialog.class);
                        startActivity(automaticImportDialogIntent);
                        break;
                    }
                    case R.id.feedback:
                        Intent feedbackIntent = new Intent(getBaseContext(), FeedbackActivity.class);
                        startActivity(feedbackIntent);
                        break;
                }
                return true;
            }
        });

        // The activity's onClick handles this button and the floating button below.
        Button btnMyConfCall = (Button) findViewById(R.id.btnMyConfCall);
        btnMyConfCall.setOnClickListener(this);

        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(this);

        // A failure to load the ad is only logged, so the rest of the screen still works.
        try {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }catch(Exception ex)
        {
            Crashlytics.logException(ex);
        }
    }


    /**
     * Each preference is only written when its stored value is the empty string, so edits made by
     * the user are kept, but a list the user clears is put back to the default on the next launch.
     * The values are semicolon-separated and stored exactly as written, including the spaces
     * around pin and id.
     */
    private void setBasicPreferences() {
        String confCodePrefixes = GenericHelper.getStringPreferenceValue(this, "conf_code_prefixes", "");
        if ("".equals(confCodePrefixes)) {
            GenericHelper.setStringPreferenceValue(this, "conf_code_prefixes", "conference code;bridge;call code;conf code;passcode; pin ;participant access code;participant access code:;attendee access code;attendee access code:;conference id:; id ;meeting number:;ConferenceID:;PIN:");
        }

        //Setup the leader pin prefixes
        String leaderPinPrefixes = GenericHelper.getStringPreferenceValue(this, "leader_pin_prefixes", "");
        if ("".equals(leaderPinPrefixes)) {
            GenericHelper.setStringPreferenceValue(this, "leader_pin_prefixes", "leader pin;leader");
        }
    }


    /**
     * The automatic import item is only made visible when at least one supported calendar exists;
     * otherwise it keeps the visibility the menu resource gives it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);

        List<CalendarInfoBean> calendars = CalendarInfoHelper.getSupportedCalendars(this);

        if (calendars != null && calendars.size() > 0) {
            MenuItem automaticImportMenu = menu.findItem(R.id.automaticConfigImportMenu);
            if (automaticImportMenu != null) {
                automaticImportMenu.setVisible(true);
            }
        }

        MainActivity.menu = menu;

        return true;
    }

    /**
     * Routes a click by view id; clicks from any other view are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.btnMyConfCall) {
            myConferenceCallClicked(v);
        }else if (v.getId() == R.id.floating_action_button) {
            addButtonClicked(v);
        }
    }

    /**
     * Cases that return true end handling here. Cases that break start their activity and then
     * fall through to the superclass call. Help has no try of its own, so if no browser opens the
     * page the outer catch logs the error and no toast is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Log.d(TAG, "MenuItem pressed");
        try {
            switch (item.getItemId()) {
                case R.id.menu_settings:
                    Intent settingsIntent = new Intent(this, PreferencesActivity.class);
                    startActivity(settingsIntent);
                    return true;

                // A manual refresh follows the same path onResume uses: show the progress bar,
                // then reload events in the background.
                case R.id.menu_refresh: {
                    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    new EventRefreshTask().execute();
                    return true;
                }

                case R.id.menu_help: {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("http://help.example/guide"));
                    Answers.getInstance().logCustom(new CustomEvent("Help"));
                    startActivity(i);
                    break;
                }

                case R.id.automaticConfigImportMenu: {
                    Answers.getInstance().logCustom(new CustomEvent("Automatic import"));
                    Intent automaticImportDialogIntent = new Intent(getBaseContext(), AutomaticGatewayImportDialog.class);
                    startActivity(automaticImportDialogIntent);
                    break;
                }

                case R.id.feedback:
                    Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                    startActivity(feedbackIntent);
                    break;

                // The home button was given the menu icon in onCreate and opens the drawer from
                // the start edge.
                case android.R.id.home: {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                    return true;
            }
        }catch(Exception ex)
        {
            Crashlytics.logException(ex);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the favorites list and attaches its click and long-click handlers. Both handlers read
     * the clicked row back from the adapter by position and cast it to HashMap<String, Object>,
     * which assumes FavoriteBean.getData returns HashMap instances.
     */
    private void fillFavoritesTab()
    {
        favorites = DatabaseHelper.getInstance(this, getResources()).getFavorites();

        ArrayList<Map<String, String>> favoriteRows = new ArrayList<Map<String, String>>();

        for (FavoriteBean favorite : favorites) {
            favoriteRows.add(favorite.getData());
        }
        // Using custom Adapter for Conference favorites list
        ListAdapter favoritesListAdapter = new FavoritesListAdapter(this, favoriteRows, R.layout.list_row, new String[]{}, new int[]{});

        final ListView favoritesList = (ListView) findViewById(R.id.favoritesList);
        favoritesList.setAdapter(favoritesListAdapter);

        favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                Log.v(TAG, "favorite onItemClick");

                @SuppressWarnings("unchecked")
                HashMap<String, Object> selectedFavorite = (HashMap<String, Object>) ((AdapterView) v.getParent()).getItemAtPosition(position);

                // Favorites with the calling method basic have their dial string built from the
                // phone number, conference code and leader pin by GenericHelper; every other
                // method dials the stored complexPhoneNumber as it is. An empty number in either
                // case means nothing happens.
                if ("basic".equals(selectedFavorite.get("callingMethod"))) {
                    if (!"".equals(selectedFavorite.get("basicPhoneNumber"))) {
                        String phoneNumber = selectedFavorite.get("basicPhoneNumber").toString();
                        String confCode = selectedFavorite.get("basicConferenceCode").toString();
                        String leaderPin = selectedFavorite.get("basicLeaderPin").toString();

                        String dialingString = GenericHelper.createDialingString(v.getContext(), phoneNumber, confCode, leaderPin);
                        Log.d(TAG, "Dialing string:" + dialingString);
                        // Uri.encode escapes characters that would otherwise be cut from or
                        // misread in a tel: URI, for example a comma becomes %2C and a hash sign
                        // becomes %23, so pauses and codes reach the dialer intact.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(dialingString)));

                        // From API 23 the phone permission is checked at run time; if it is
                        // missing, it is requested and no call is placed on this tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                            } else {
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(getBaseContext(), "Error when trying to dial tel:" + Uri.encode(dialingString), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            try {
                                startActivity(intent);
                            } catch (Exception ex) {
                                Toast.makeText(getBaseContext(), "Error when trying to dial tel:" + Uri.encode(dialingString), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    if (!"".equals(selectedFavorite.get("complexPhoneNumber"))) {
                        Log.d(TAG, "Dialing string:" + selectedFavorite.get("complexPhoneNumber"));
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(selectedFavorite.get("complexPhoneNumber").toString())));

                        // The call-favorite event is only logged in this branch, not for basic
                        // favorites.
                        Answers.getInstance().logCustom(new CustomEvent("Call favorite"));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                            } else {
                                try {
                                    startActivity(intent);
                                } catch (Exception ex) {
                                    Toast.makeText(getBaseContext(), "Error when trying to dial " + intent.getDataString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            startActivity(intent);
                        }
                    }
                }
            }

        });

        // Long-pressing a favorite offers edit and delete. Edit passes the favorite's name, which
        // EditFavorite receives as favoriteNameToEdit. Delete removes the favorite by name, then
        // reloads the list and swaps in a new adapter.
        favoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.edit_favorite, popup.getMenu());


                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> favoriteMap = (HashMap<String, Object>) ((AdapterView) v.getParent()).getItemAtPosition(position);

                        switch (item.getItemId()) {
                            case R.id.action_edit: {
                                Intent editFavoriteIntent = new Intent(v.getContext(), EditFavorite.class);
                                editFavoriteIntent.putExtra("favoriteNameToEdit", (String) favoriteMap.get("name"));
                                startActivity(editFavoriteIntent);
                                break;
                            }
                            case R.id.action_delete: {
                                String favName = (String) favoriteMap.get("name");
                                DatabaseHelper.getInstance(v.getContext(), v.getResources()).deleteFavorite(favName);

                                favorites = DatabaseHelper.getInstance(v.getContext(), v.getResources()).getFavorites();

                                ArrayList<Map<String, String>> favoriteRows = new ArrayList<Map<String, String>>();

                                for (FavoriteBean favorite : favorites) {
                                    favoriteRows.add(favorite.getData());
                                }
                                // Using custom Adapter for Conference favorites list
                                ListAdapter favoritesListAdapter = new FavoritesListAdapter(v.getContext(), favoriteRows, R.layout.list_row, new String[]{}, new int[]{});

                                ListView favoritesList = (ListView) MainActivity.this.findViewById(R.id.favoritesList);
                                favoritesList.setAdapter(favoritesListAdapter);
                            }
                        }
                        return true;
                    }
                });

                popup.show();


                return true;
            }
        });

    }

    /**
     * Makes sure the tables exist before BridgeEntries reads from the database, then builds the
     * gateway list and its handlers. Tapping a row makes that gateway the default, and
     * long-pressing offers edit, call or delete.
     */
    private void fillGatewayTab()
    {
        //fill the list of gateways
        DatabaseHelper.getInstance(this, getResources()).createTablesIfNotThere();
        bridgeEntries = new BridgeEntries(DatabaseHelper.getInstance(this, getResources()));

        String[] from = {"isDefault", "location"};
        BridgeListItemAdapter bridgeListAdapter = new BridgeListItemAdapter(this, bridgeEntries.getEntriesForList(), R.layout.list_row, from, new int[]{R.id.rowCheckBox, R.id.rowLabel});

        final ListView bridgesList = (ListView) findViewById(R.id.bridgesList);
        bridgesList.setAdapter(bridgeListAdapter);
        bridgesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                Log.v(TAG, "bridge onItemClick");
                // makeDefault changes the entries by position, and the adapter is only told to
                // redraw. The new checkbox therefore only shows if getEntriesForList handed the
                // adapter the same data that makeDefault updates.
                bridgeEntries.makeDefault(position);

                BridgeListItemAdapter bridgeListAdapter = (BridgeListItemAdapter) ((AdapterView) v.getParent()).getAdapter();
                bridgeListAdapter.notifyDataSetChanged();

                bridgesList.invalidate();

            }

        });

        bridgesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.gateway_popup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> bridge = (HashMap<String, Object>) ((AdapterView) v.getParent()).getItemAtPosition(position);


                        switch (item.getItemId()) {

                            case R.id.menu_edit:

                                Log.d(TAG, "popup menu edit: " + bridge.get("location"));
                                Intent editGatewayIntent = new Intent(v.getContext(), EditGatewayActivity.class);
                                // The edit screen gets location, phoneNumber and dialingFormat as
                                // strings taken from the row's map.
                                editGatewayIntent.putExtra("location", bridge.get("location").toString());
                                editGatewayIntent.putExtra("phoneNumber", bridge.get("phoneNumber").toString());
                                editGatewayIntent.putExtra("dialingFormat", bridge.get("dialingFormat").toString());

                                startActivity(editGatewayIntent);

                                break;
                            case R.id.menu_call:

                                Log.d(TAG, "popup menu call: " + bridge.get("location"));
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(bridge.get("phoneNumber").toString())));

                                Answers.getInstance().logCustom(new CustomEvent("Call gateway"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                                    } else {
                                        startActivity(callIntent);
                                    }
                                } else {
                                    //Permission is automatically granted on sdk<23 upon installation
                                    startActivity(callIntent);
                                }

                                break;
                            // Deletion is keyed by location. Any conference-code mappings that
                            // point to the deleted gateway are then removed from the JSON stored
                            // in the preference.
                            case R.id.menu_delete:
                                Log.d(TAG, "popup menu delete: " + bridge.get("location"));
                                DatabaseHelper.getInstance(v.getContext(), MainActivity.this.getResources()).deleteBridge(bridge.get("location").toString());

                                try {

                                    String confCodeMappingsString = GenericHelper.getStringPreferenceValue(v.getContext(), "conf_code_gateway_mapping", "[]");
                                    // Works in two passes. The first pass replaces each matching
                                    // mapping with JSON null, and the second copies the non-null
                                    // ones into a new array. For example, deleting gateway A from
                                    // [{location:A},{location:B}] gives [null,{location:B}] and
                                    // then [{location:B}]. If the JSON cannot be parsed, the error
                                    // is logged and the preference is left unchanged.
                                    JSONArray confCodeGatewayMappings = new JSONArray(confCodeMappingsString);

                                    for (int i = 0; i < confCodeGatewayMappings.length(); i++) {
                                        if (!JSONObject.NULL.equals(confCodeGatewayMappings.get(i))) {
                                            JSONObject mapping = confCodeGatewayMappings.getJSONObject(i);
                                            if (bridge.get("location").toString().equals(mapping.getString("location"))) {
                                                confCodeGatewayMappings.put(i, JSONObject.NULL);
                                            }
                                        }
                                    }
                                    ArrayList<JSONObject> objectsToKeep = new ArrayList<JSONObject>();
                                    for (int i = 0; i < confCodeGatewayMappings.length(); i++) {
                                        if (!JSONObject.NULL.equals(confCodeGatewayMappings.get(i))) {
                                            objectsToKeep.add(confCodeGatewayMappings.getJSONObject(i));
                                        }
                                    }
                                    JSONArray updatedConfCodeGatewayMappings = new JSONArray(objectsToKeep);
                                    GenericHelper.setStringPreferenceValue(v.getContext(), "conf_code_gateway_mapping", updatedConfCodeGatewayMappings.toString());
                                } catch (Exception ex) {
                                    Log.e(TAG, "Error while removing mappings assigned to gateway:" + bridge.get("location") + " - " + ex.getMessage());
                                }

                                //Refresh the list of bridges
                                bridgeEntries.refreshBridgeEntries();

                                BridgeListItemAdapter bridgeListAdapter = (BridgeListItemAdapter) ((AdapterView) v.getParent()).getAdapter();
                                bridgeListAdapter.notifyDataSetChanged();

                                break;

                        }
                        return true;
                    }
                });

                popup.show();


                return true;
            }
        });
    }

    /**
     * Opens the event detail screen with the location and description joined by a newline as its
     * content. Only the first phone number, conference code and leader pin found are passed on,
     * and each extra is left out when its list is null or empty.
     */
    private void viewCalendarEvent(EventEntry selectedEntry)
    {
        Intent viewEventIntent = new Intent(this, ViewEventActivity.class);
        viewEventIntent.putExtra("eventContent", selectedEntry.location + "\n" + selectedEntry.description);
        viewEventIntent.putExtra("eventSubject", selectedEntry.subject);
        if (selectedEntry.phoneNumRetrievedList!=null && selectedEntry.phoneNumRetrievedList.size()>0)
        {
            viewEventIntent.putExtra("phoneNumFound", selectedEntry.phoneNumRetrievedList.get(0));
        }
        if (selectedEntry.confCodeRetrievedList!=null && selectedEntry.confCodeRetrievedList.size()>0)
        {
            viewEventIntent.putExtra("confCodeFound", selectedEntry.confCodeRetrievedList.get(0));
        }
        if (selectedEntry.leaderPinRetrievedList!=null && selectedEntry.leaderPinRetrievedList.size()>0)
        {
            viewEventIntent.putExtra("leaderPinFound", selectedEntry.leaderPinRetrievedList.get(0));
        }

        startActivity(viewEventIntent);
    }


    private void dialWithConfCode(Context context, String confCode, String leaderPin, boolean noGateway)
    {
        DialHelper.dialWithConfCode(context, confCode, leaderPin, false, noGateway);
    }

    /**
     * Forwards to DialHelper with a fixed false in the sixth argument position. noGateway chooses
     * between dialing through a gateway and dialing the event's number directly.
     */
    private void dialWithConfCode(Context context, String confCode, String leaderPin, String phoneNum, boolean noGateway, boolean isGenesysConf)
    {
        DialHelper.dialWithConfCode(context, confCode, leaderPin, phoneNum, noGateway, false, isGenesysConf);
    }


    //Fill the events tab
    private void fillEventsTab()
    {
        // Each call replaces the static eventEntries with a fresh load from the calendar.
        eventEntries = new EventEntries(this);

        // load event entries.
        ListAdapter eventListAdapter = new EventListItemAdapter(this, eventEntries.getEventEntriesForList(), R.layout.event_row, null, null);

        final ListView eventList = (ListView) findViewById(R.id.eventList);
        eventList.setAdapter(eventListAdapter);
        //Menu actions for event entries
        eventList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {

                PopupMenu popup = new PopupMenu(v.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.event_popup_menu, popup.getMenu());

                // Menu items are turned on by their index in the inflated event_popup_menu, so
                // reordering that resource changes which rule controls which item. Item 1 needs a
                // gateway and a conference code. Item 2 needs no code but a phone number. Item 3
                // needs a code and more than one gateway. Item 4 needs a gateway plus both phone
                // and code. Item 5 needs either. For example, with two gateways, code 123 and no
                // phone number, items 1, 3 and 5 are shown. bridgeEntries is read without a null
                // check, which relies on loadApplication filling the gateway tab before the events
                // tab.
                EventEntry entry = eventEntries.eventEntries.get(position);

                if (MainActivity.bridgeEntries.entries.size() > 0 && !"".equals(entry.confCodeRetrieved)) {
                    popup.getMenu().getItem(1).setEnabled(true);
                    popup.getMenu().getItem(1).setVisible(true);
                } else if ("".equals(entry.confCodeRetrieved) && !(entry.phoneNumRetrieved == null || "".equals(entry.phoneNumRetrieved))) {
                    //Direct dial to phone number
                    popup.getMenu().getItem(2).setVisible(true);
                    popup.getMenu().getItem(2).setEnabled(true);
                }

                if (!"".equals(entry.confCodeRetrieved) && MainActivity.bridgeEntries.entries.size() > 1) {
                    popup.getMenu().getItem(3).setEnabled(true);
                    popup.getMenu().getItem(3).setVisible(true);
                }
                if (MainActivity.bridgeEntries.entries.size() > 0 && !(entry.phoneNumRetrieved == null || "".equals(entry.phoneNumRetrieved) || "".equals(entry.confCodeRetrieved))) {
                    popup.getMenu().getItem(4).setEnabled(true);
                    popup.getMenu().getItem(4).setVisible(true);
                }
                if (!GenericHelper.isNullOrEmpty(entry.phoneNumRetrieved) || !GenericHelper.isNullOrEmpty(entry.confCodeRetrieved)) {
                    popup.getMenu().getItem(5).setEnabled(true);
                    popup.getMenu().getItem(5).setVisible(true);
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> event = (HashMap<String, Object>) ((AdapterView) v.getParent()).getItemAtPosition(position);

                        switch (item.getItemId()) {
                            case R.id.add_to_favorites: {
                                //Create a temp favorite then open edit screen
                                Log.d(TAG, "pop menu add to favorites:" + event.get("subject"));


                                // A temporary basic favorite is saved first and then opened for
                                // editing, with deleteOnCancel set to the string true. If the
                                // event subject already names a favorite, " copy" is added once,
                                // so Weekly turns into Weekly copy. When the event has no phone
                                // number, the default gateway's number is stored instead.
                                String favoriteName = event.get("subject").toString();
                                FavoriteBean existingFavorite = DatabaseHelper.getInstance(v.getContext(), v.getResources()).getFavorite(favoriteName);
                                if (!"".equals(existingFavorite.name)) {
                                    favoriteName = favoriteName + " copy";
                                }

                                if (GenericHelper.isNullOrEmpty(event.get("phoneNumRetrieved").toString())) {
                                    DatabaseHelper.getInstance(v.getContext(), v.getResources()).addFavorite(new FavoriteBean(favoriteName, "", bridgeEntries.getDefaultPhoneNumber(), event.get("confCodeRetrieved").toString(), event.get("leaderPinRetrieved").toString(), "basic"));
                                } else {
                                    DatabaseHelper.getInstance(v.getContext(), v.getResources()).addFavorite(new FavoriteBean(favoriteName, "", event.get("phoneNumRetrieved").toString(), event.get("confCodeRetrieved").toString(), event.get("leaderPinRetrieved").toString(), "basic"));
                                }


                                Intent editFavoriteIntent = new Intent(v.getContext(), EditFavorite.class);
                                editFavoriteIntent.putExtra("favoriteNameToEdit", favoriteName);
                                editFavoriteIntent.putExtra("deleteOnCancel", "true");
                                startActivity(editFavoriteIntent);
                                break;
                            }
                            case R.id.menu_select_gateway: {

                                Log.d(TAG, "popup menu dial with specific gateway: " + event.get("subject"));
                                Answers.getInstance().logCustom(new CustomEvent("Main menu dial with gateway"));
                                Intent selectGatewayIntent = new Intent(v.getContext(), DialWithSelectedGatewayActivity.class);
                                // Only the conference code is passed; the next screen is where the
                                // gateway is chosen.
                                selectGatewayIntent.putExtra("confCode", (String) event.get("confCodeRetrieved"));
                                startActivity(selectGatewayIntent);
                                break;
                            }
                            case R.id.menu_dial_direct_call: {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + event.get("phoneNumRetrieved")));
                                // The event's phone number goes into the tel: URI as it is, and
                                // the permission handling matches the favorites tab: if the
                                // permission has to be requested, no call is placed on this tap.
                                Answers.getInstance().logCustom(new CustomEvent("Main menu direct dial"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_REQUEST_CALL_PHONE);
                                    } else {
                                        startActivity(intent);
                                    }
                                } else {
                                    //Permission is automatically granted on sdk<23 upon installation
                                    startActivity(intent);
                                }
                                break;
                            }
                            case R.id.menu_dial:
                                Log.d(TAG, "popup menu dial: " + event.get("subject"));
                                Answers.getInstance().logCustom(new CustomEvent("Main menu dial"));
                                // Dial and no-gateway dial differ only in the noGateway flag. The
                                // event's extra flag becomes true only when it equals the exact
                                // string YES, so any other value, including null, gives false.
                                dialWithConfCode(v.getContext(), (String) event.get("confCodeRetrieved"), (String) event.get("leaderPinRetrieved"), (String) event.get("phoneNumRetrieved"), false, "YES".equals(event.get("isGenesys")));
                                break;

                            case R.id.menu_no_gateway_call:
                                Log.d(TAG, "popup menu no gateway call: " + event.get("subject"));
                                Answers.getInstance().logCustom(new CustomEvent("Main menu no gw call"));
                                dialWithConfCode(v.getContext(), (String) event.get("confCodeRetrieved"), (String) event.get("leaderPinRetrieved"), (String) event.get("phoneNumRetrieved"), true, "YES".equals(event.get("isGenesys")));
                                break;

                            case R.id.menu_dial_select_all:
                                Answers.getInstance().logCustom(new CustomEvent("Main menu select and dial"));
                                selectAndDial(position);
                                break;

                            case R.id.menu_view:
                                Log.d(TAG, "popup menu view: " + event.get("subject"));
                                // The event's id is stored as a string and parsed into a long,
                                // which is appended to the calendar provider's events URI so the
                                // calendar app shows that event.
                                Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf((String) event.get("id")));
                                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                                Answers.getInstance().logCustom(new CustomEvent("Main menu view"));
                                startActivity(intent);
                                break;
                        }
                        return true;
                    }
                });

                popup.show();
                return true;
            }
        });

        //On row clicked
        eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // Tapping a row dials straight from the event unless the always-select-and-dial
                // preference is on. If DialHelper.dialWithEvent returns false because the event
                // does not hold enough to place a call, the detail screen is opened instead.
                EventEntry entry = MainActivity.eventEntries.eventEntries.get(position);
                Log.d(TAG, entry.toString());

                boolean alwaysSelectAndDialDefined = GenericHelper.getBooleanPreferenceValue(v.getContext(), "always_select_and_dial", false);
                if (alwaysSelectAndDialDefined) {
                    viewCalendarEvent(entry);
                } else {
                    boolean callInitiated = DialHelper.dialWithEvent(v.getContext(), entry, false);
                    if (!callInitiated) {
                        //call is not initiated because there is not enough information in the event, so opening
                        //the select and dial screen
                        viewCalendarEvent(entry);
                    }
                }
            }
        });
    }


    //Select and dial screen
    public void selectAndDial(final int position) {
        // Looks the entry up by list position, which matches the adapter because both come from
        // the same eventEntries.
        EventEntry selectedEntry = eventEntries.eventEntries.get(position);
        viewCalendarEvent(selectedEntry);
    }

    /**
     * Tab index 1 is the gateways tab, and any other tab adds a favorite. The tab listener hides
     * this button on the events tab, so in practice this only runs from the gateways or favorites
     * tab.
     */
    public void addButtonClicked(View v)
    {
        if(tabHost.getCurrentTab() == 1)
        {
            addGatewayClicked(v);
        }else{
            addFavoriteClicked(v);
        }
    }

    public void addGatewayClicked(View v){
        Answers.getInstance().logCustom(new CustomEvent("Add gateway"));
        Intent addDialogIntent = new Intent(this, AddGatewayActivity.class);
        startActivity(addDialogIntent);
    }

    public void addFavoriteClicked(View v)
    {
        Answers.getInstance().logCustom(new CustomEvent("Add favorite"));
        Intent addDialogIntent = new Intent(this, EditFavorite.class);
        startActivity(addDialogIntent);
    }

    /**
     * A conference code that is missing or only whitespace opens the dialog for entering one;
     * otherwise CallActivity starts with the code. The leader pin is only added when it is not
     * empty, and it is compared without trimming.
     */
    public void myConferenceCallClicked(View v) {
        Log.d(TAG, "my conference call clicked");
        Answers.getInstance().logCustom(new CustomEvent("My conference call clicked"));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String confCode = sharedPref.getString("pref_my_conf_call_code", "");
        String leaderPin = sharedPref.getString("pref_my_conf_call_pin", "");

        if (confCode == null || "".equals(confCode.trim())) {
            Intent myConferenceCallDialogIntent = new Intent(this, ConfCodeDialogActivity.class);
            startActivity(myConferenceCallDialogIntent);
        } else {

            Intent callIntent = new Intent(this, CallActivity.class);
            callIntent.putExtra("confCode", confCode);
            if (!"".equals(leaderPin)) {
                callIntent.putExtra("confLeaderPin", leaderPin);
            }
            startActivity(callIntent);

        }
    }

    /**
     * Below API 23 the permission is granted at install time, so the lists load right away; from
     * API 23 the lists either load now or wait for onRequestPermissionsResult.
     */
    private void askForPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, PERMISSIONS_REQUEST_READ_CALENDAR);
            } else {
                loadApplication();
            }
        } else {
            //Permission is automatically granted on sdk<23 upon installation
            loadApplication();
        }
    }

    /**
     * The gateway tab must be filled before the events tab, because the event popup reads
     * bridgeEntries. On a first run the import, what's-new and select-calendars screens can each
     * be started here one after another, and the last one started sits on top of the others.
     */
    private void loadApplication()
    {
        fillGatewayTab();
        fillEventsTab();
        fillFavoritesTab();

        //Handle the my conf call button
        boolean hideMyConfCallButton = GenericHelper.getBooleanPreferenceValue(this, "hide_my_conf_call_button_on_main_screen", false);
        if (hideMyConfCallButton){
            View myConfCallButton = findViewById(R.id.btnMyConfCall);
            // With the button hidden, the tab host gets a layout weight of 5 inside its
            // LinearLayout so it fills the space the button leaves.
            LinearLayout.LayoutParams tabHostDefaultLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5);
            tabHost.setLayoutParams(tabHostDefaultLayout);

            myConfCallButton.setVisibility(View.GONE);
        }

        //Handle FAB button
        View addFabButton = findViewById(R.id.floating_action_button);
        // The add button is only shown at launch when the screen opens on favorites, because the
        // events tab has nothing to add.
        boolean startWithFavorites = GenericHelper.getBooleanPreferenceValue(this, "pref_start_with_favorites", false);
        if (startWithFavorites) {
            addFabButton.setVisibility(View.VISIBLE);
        } else {
            addFabButton.setVisibility(View.GONE);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The views are looked up again on each tab change, and this local tabHost hides
                // the static field of the same name.
                TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
                View myConfCallButton = findViewById(R.id.btnMyConfCall);
                View addFabButton = findViewById(R.id.floating_action_button);

                // Tab ids are Tab 1, Tab 2 and Tab 3, so the test works on the digit: in Tab 2,
                // indexOf("1") gives -1 and indexOf("2") gives 4.
                if(tabId.indexOf("1") > -1)
                {
                    //Today's calls
                    addFabButton.setVisibility(View.GONE);

                    boolean hideMyConfCallButton = GenericHelper.getBooleanPreferenceValue(tabHost.getContext(), "hide_my_conf_call_button_on_main_screen", false);
                    if (hideMyConfCallButton) {
                        //Make the tab host wider
                        LinearLayout.LayoutParams tabHostDefaultLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 5);
                        tabHost.setLayoutParams(tabHostDefaultLayout);
                        myConfCallButton.setVisibility(View.GONE);
                    }else{
                        myConfCallButton.setVisibility(View.VISIBLE);
                    }

                }else if(tabId.indexOf("2")>-1)
                {
                    //Gateways
                    addFabButton.setVisibility(View.VISIBLE);
                    // When the button is hidden by preference it is already gone, so only the
                    // weight drops to 4; otherwise the button is hidden for this tab.
                    boolean hideMyConfCallButton = GenericHelper.getBooleanPreferenceValue(tabHost.getContext(), "hide_my_conf_call_button_on_main_screen", false);
                    if (hideMyConfCallButton) {
                        LinearLayout.LayoutParams tabHostDefaultLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
                        tabHost.setLayoutParams(tabHostDefaultLayout);
                    }else{
                        myConfCallButton.setVisibility(View.GONE);
                    }
                }else
                {
                    // The favorites tab shows the add button and hides the my-conference-call
                    // button, and leaves the tab host's layout weight unchanged.
                    addFabButton.setVisibility(View.VISIBLE);
                    myConfCallButton.setVisibility(View.GONE);
                }
            }
        });

        AppRater.appLaunched(this);

        //Show automatic import if this is the first time start up
        String firstTimeStartup = GenericHelper.getStringPreferenceValue(this, "first_time_startup_date", "");
        // The startup date is stored at once, so this block, including the automatic import offer,
        // runs only while the stored value is empty.
        if ("".equals(firstTimeStartup)) {
            String todayDateString = SettingsHelper.FIRST_TIME_STARTUP_FORMAT.format(new Date());


            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("first_time_startup_date", todayDateString);
            editor.apply();

            //Offer the automatic gateway import when supported calendars exist
            List<CalendarInfoBean> calendars = CalendarInfoHelper.getSupportedCalendars(this);
            if (calendars!=null && calendars.size() > 0) {
                Intent automaticImportDialogIntent = new Intent(getBaseContext(), AutomaticGatewayImportDialog.class);
                startActivity(automaticImportDialogIntent);
            }

        }
        if (WhatsNewActivity.shouldDisplayWhatsNew(this)) {
            startActivity(new Intent(getBaseContext(), WhatsNewActivity.class));
        }
        // An empty selected_calendars value opens calendar selection, flagged as an automatic
        // start through extraStartType.
        String selectedCalendarsConf = GenericHelper.getStringPreferenceValue(this, "selected_calendars", "");
        //Select the calendars if not done already
        if ("".equals(selectedCalendarsConf))
        {
            Intent selectCalendarsScreenIntent = new Intent(getBaseContext(), SelectCalendarsActivity.class);
            selectCalendarsScreenIntent.putExtra("extraStartType", "automatic");
            startActivity(selectCalendarsScreenIntent);
        }
    }


    /**
     * Only the calendar request is handled. A grant runs loadApplication; a denial shows a toast
     * and leaves the lists empty and the static data null, so onResume skips the event and gateway
     * refreshes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CALENDAR: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadApplication();

                } else {

                    Toast.makeText(this, "Until you grant the permission, the application will NOT work. Go to Settings and update it manually.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }



    /**
     * doInBackground reloads the calendar events on a worker thread, and onPostExecute runs on the
     * UI thread, where it rebuilds the event and favorites lists and hides the progress bar. The
     * String result is not used.
     */
    private class EventRefreshTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (eventEntries != null) {
                //refresh the entries
                eventEntries.refreshEventEntries();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try
            {
                // The lists are rebuilt through MainActivity.this, the activity that started the
                // task. Errors are logged and not thrown, and in that case the progress bar keeps
                // its visibility.
                ListView eventList = (ListView) MainActivity.this.findViewById(R.id.eventList);
                ListAdapter eventListAdapter = new EventListItemAdapter(MainActivity.this, MainActivity.eventEntries.getEventEntriesForList(), R.layout.event_row, null, null);
                eventList.setAdapter(eventListAdapter);
                eventList.invalidate();

                //In case something changed update the favorites display
                favorites = DatabaseHelper.getInstance(MainActivity.this.getBaseContext(), getResources()).getFavorites();
                ArrayList<Map<String, String>> favoriteRows = new ArrayList<Map<String, String>>();

                for (FavoriteBean favorite : favorites) {
                    favoriteRows.add(favorite.getData());
                }
                // Using custom Adapter for Conference favorites list
                ListAdapter favoritesListAdapter = new FavoritesListAdapter(MainActivity.this, favoriteRows, R.layout.list_row, new String[]{}, new int[]{});

                ListView favoritesList = (ListView) MainActivity.this.findViewById(R.id.favoritesList);
                favoritesList.setAdapter(favoritesListAdapter);
                favoritesList.invalidate();

                // Only the favorites flag is cleared here; eventEntriesNeedRefreshing keeps
                // whatever value it had.
                favoritesNeedRefreshing = false;

                MainActivity.this.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            }catch(Exception ex)
            {
                Crashlytics.logException(ex);
            }

        }
    }








}
