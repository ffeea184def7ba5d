/*
 * Manages the app's SQLite store of dial-in bridges (BRIDGES table) and saved favorites (FAVS
 * table), and reads values from a SETTINGS key-value table. getInstance stores the Resources
 * statically before building the helper, because onCreate and onUpgrade read the raw
 * database_create and database_upgrade scripts through them. On a normal return, each method that
 * opens a database closes it again, so calls can be made in any order without holding a handle.
 * Bridges also round-trip through a text format of "name;phone;default;format|" records, written
 * by getConfigurationString and read by importGateways and convertGateways. At most one bridge is
 * meant to carry isdefault 'y'; addBridge, deleteBridge and setDefaultBridge keep that flag.
 */
package com.ixneria.ccd;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brileno.confcalldialerstd.R;
import com.ixneria.ccd.bean.BridgeEntry;
import com.ixneria.ccd.bean.FavoriteBean;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DatabaseHelper extends SQLiteOpenHelper {

    /** Class name for logging */
    private static final String TAG = DatabaseHelper.class.getCanonicalName();
    /**
     * The favorites queries use this constant, but the CREATE statement spells FAVS literally, so
     * a rename must change both.
     */
    private static final String FAVORITES_TABLE = "FAVS";


    /** Resources holding the SQL scripts */
  private static Resources res;
  
  /**
   * Creates a helper that reads its SQL scripts from the given resources
   */
  public static DatabaseHelper getInstance(Context context, Resources resources) {
    res = resources;
    // The version is fixed at 1. onUpgrade only runs once this number is raised above the version
    // stored on the device.
    return new DatabaseHelper(context, "lemibridgesupport", null, 1);
  }
  
  /**
   * Constructor
   */
  public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
    super(context, name, factory, version);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d(TAG, "Query:" + "CREATE TABLE BRIDGES (_id integer primary key autoincrement, name TEXT, phonenumber TEXT, isdefault TEXT, dialingFormat TEXT)");
    // BRIDGES is created before and outside the script transaction, and FAVS after it, so a
    // failing script still leaves both tables in place.
    db.execSQL("CREATE TABLE BRIDGES (_id integer primary key autoincrement, name TEXT, phonenumber TEXT, isdefault TEXT, dialingFormat TEXT)");
    db.beginTransaction();
    try {
      InputStream is = res.openRawResource(R.raw.database_create);
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = r.readLine()) != null) {
        // Each statement in the script must sit on one line ending with ';', which is stripped
        // before execution. Lines without a trailing ';' are ignored.
        if (line.endsWith(";")) {
          String query = line.substring(0, line.length() - 1);
          Log.d(TAG, "Query:" + query);
          db.execSQL(query);
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, "Problem while reading data from the database_create file", ex);
    }
    // This runs even after a caught exception, so statements executed before the failure are
    // committed, not rolled back.
    db.setTransactionSuccessful();
    db.endTransaction();
    createFavoritesTable(db);
  }

  public void createFavoritesTable(SQLiteDatabase db) {
      // IF NOT EXISTS lets onCreate run again from recreateTables while FAVS is kept.
      Log.d(TAG, "Query:" + "CREATE TABLE IF NOT EXISTS FAVS (_id integer primary key autoincrement, name TEXT, complexPhoneNumber TEXT, basicPhoneNumber TEXT, basicConferenceCode TEXT,  basicLeaderPin TEXT, callingMethod TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS FAVS (_id integer primary key autoincrement, name TEXT, complexPhoneNumber TEXT, basicPhoneNumber TEXT, basicConferenceCode TEXT,  basicLeaderPin TEXT, callingMethod TEXT)");
	}
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
    // Uses the same one-statement-per-line rule as onCreate. The old and new version numbers are
    // ignored, so the whole upgrade script runs on every upgrade.
    db.beginTransaction();
    try {
      InputStream is = res.openRawResource(R.raw.database_upgrade);
      BufferedReader r = new BufferedReader(new InputStreamReader(is));
      String line;
      while ((line = r.readLine()) != null) {
        if (line.endsWith(";")) {
          String query = line.substring(0, line.length() - 1);
          Log.d(TAG, "Query:" + query);
          db.execSQL(query);
        }
      }
    } catch (Exception ex) {
      Log.e(TAG, "Problem while reading data from the database_upgrade file", ex);
    }
    db.setTransactionSuccessful();
    db.endTransaction();
  }

  /**
   * Returns a list of Bridge Entries from the database
   */
  public ArrayList<BridgeEntry> getBridgeEntries() {
    ArrayList<BridgeEntry> list = new ArrayList<BridgeEntry>();
    SQLiteDatabase db = getReadableDatabase();
    // lower(name) gives a case-insensitive alphabetical order, so "alpha" sorts before "Beta".
    Cursor cur = db.rawQuery("SELECT name, phonenumber, isdefault, dialingFormat FROM BRIDGES ORDER BY lower(name)", null);
    while(cur.moveToNext()) {
      list.add(new BridgeEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3)));
    }
    cur.close();
    db.close();
    return list;
  }

  
  /**
   * Returns a list of Favorites from the database
   */
  public ArrayList<FavoriteBean> getFavorites() {
    ArrayList<FavoriteBean> list = new ArrayList<FavoriteBean>();
    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.rawQuery("SELECT name, complexPhoneNumber, basicPhoneNumber, basicConferenceCode, basicLeaderPin, callingMethod FROM " + FAVORITES_TABLE + " ORDER BY lower(name)", null);
    while(cur.moveToNext()) {
      list.add(new FavoriteBean(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5)));
    }
    cur.close();
    db.close();
    return list;
  }

  
  /**
   * Returns the favorite bean based on the name
   */
  public FavoriteBean getFavorite(String name) {
    
    FavoriteBean favorite = null;
    SQLiteDatabase db = getReadableDatabase();
    // Only the first matching row is used if several favorites share the name.
    Cursor cur = db.rawQuery("SELECT name, complexPhoneNumber, basicPhoneNumber, basicConferenceCode, basicLeaderPin, callingMethod FROM " + FAVORITES_TABLE + " WHERE name=?",new String[]{name});
    if(cur.moveToNext()) {
    	favorite = new FavoriteBean(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5));
      } else {
    	  // A missing favorite yields a bean with all fields empty, never null, so callers cannot
    	  // tell "absent" from null.
    	  favorite = new FavoriteBean("", "", "", "", "", "");
      }

    cur.close();
    db.close();
    return favorite;
  }


  /**
   * Add a new Favorites entry to the database
   * @param favorite
   */
  public void addFavorite(FavoriteBean favorite) {
    SQLiteDatabase db = getWritableDatabase();
    String query = "INSERT INTO " + FAVORITES_TABLE + " (name, complexPhoneNumber, basicPhoneNumber, basicConferenceCode, basicLeaderPin, callingMethod) VALUES (?, ?, ?, ?, ?, ?)";
    Log.d(TAG, "Query:" + query);
    db.execSQL(query, new Object[] { favorite.name, favorite.complexPhoneNumber, favorite.basicPhoneNumber, favorite.basicConferenceCode, favorite.basicLeaderPin, favorite.callingMethod });
    db.close();
  }

  public void updateFavorite(FavoriteBean favorite, String oldName) {
	    SQLiteDatabase db = getWritableDatabase();
	    // Rows are found by oldName, so this also renames. Every row with that name is
	    // overwritten.
	    String query = "UPDATE " + FAVORITES_TABLE + " SET name = ?, complexPhoneNumber=?, basicPhoneNumber=?, basicConferenceCode=?, basicLeaderPin=?, callingMethod=? WHERE name=?";
	    Log.d(TAG, "Query:" + query);
	    db.execSQL(query, new Object[] { favorite.name, favorite.complexPhoneNumber, favorite.basicPhoneNumber, favorite.basicConferenceCode, favorite.basicLeaderPin, favorite.callingMethod, oldName });
	    
	    db.close();
  }

  public void deleteFavorite(String name) {
      SQLiteDatabase db = getWritableDatabase();
      
      String query = "DELETE FROM " + FAVORITES_TABLE + " WHERE name = ?";
      Log.d(TAG, "Query:" + query);
      // Removes every favorite with the given name, not just one.
      db.execSQL(query, new Object[] { name });
      
      db.close();
  }

  /**
   * (Re-)create the database tables
   */
  public void recreateTables() {
    {
      // BRIDGES is dropped and then onCreate runs, which re-runs the whole create script and
      // creates FAVS if it is missing. Each step opens and closes its own handle.
      SQLiteDatabase db = getWritableDatabase();
      String query = "DROP TABLE IF EXISTS BRIDGES";
      Log.d(TAG, "Query: " + query);
      db.execSQL(query);
      db.close();
    }
    {
      SQLiteDatabase db = getWritableDatabase();
      // onCreate's CREATE TABLE BRIDGES has no IF NOT EXISTS, so it depends on the drop above. It
      // also re-runs the whole create script against the existing database.
      onCreate(db);
      db.close();
    }
  }

  /**
   * (Re-)create the favorites table
   */
  public void recreateFavoritesTables() {
    {
      SQLiteDatabase db = getWritableDatabase();
      // All stored favorites are lost. createFavoritesTable then leaves an empty table.
      String query = "DROP TABLE IF EXISTS " + FAVORITES_TABLE;
      Log.d(TAG, "Query: " + query);
      db.execSQL(query);
      db.close();
    }
    {
      SQLiteDatabase db = getWritableDatabase();
      createFavoritesTable(db);
      db.close();
    }
  }

  /**
   * Creates the BRIDGES and favorites tables if they are missing.
   */
  public void createTablesIfNotThere() {
      // Both checks look up the table name in sqlite_master. A count above zero means the table
      // exists.
      SQLiteDatabase db = getReadableDatabase();

      //Check if the BRIDGES table exists
      Cursor cursor = db.rawQuery("SELECT DISTINCT(tbl_name) FROM sqlite_master WHERE tbl_name ='BRIDGES'", null);
      if (cursor != null && cursor.getCount() > 0){
        Log.d(TAG, "BRIDGES table exists, no need to create");
      }else{
        Log.d(TAG, "BRIDGES table doesnt exists - kicking off the creation process");
        // recreateTables runs onCreate, which also creates FAVS, so the favorites check below then
        // finds FAVS and skips its own creation.
        recreateTables();
        // recreateTables closed the shared handle, so it is opened again.
        db = getReadableDatabase();
      }
      cursor.close();

      //Check if the favorites table exists
      cursor = db.rawQuery("SELECT DISTINCT(tbl_name) FROM sqlite_master WHERE type='table' AND tbl_name ='" + FAVORITES_TABLE + "'", null);
      if (cursor != null && cursor.getCount() > 0){
    	  Log.d(TAG, FAVORITES_TABLE + " table exists, no need to create");
      }else{
    	  Log.d(TAG, FAVORITES_TABLE + " table doesnt exists - kicking off the creation process");
    	  recreateFavoritesTables();
      }
      cursor.close();
      
      db.close();
    
  }

  /**
   * Set the default bridge
   * @param name
   */
  public void setDefaultBridge(String name) {
    SQLiteDatabase db = getReadableDatabase();
    // Every bridge is cleared first, and the named one is set inside the same transaction, so both
    // updates commit together. A name matching no row leaves no default.
    String query = "UPDATE BRIDGES SET isDefault='n'";
    Log.d(TAG, "Query:" + query);
    db.beginTransaction();
    db.execSQL(query);
    query = "UPDATE BRIDGES SET isDefault='y' WHERE name=?";
    Log.d(TAG, "Query:" + query);
    db.execSQL(query, new Object[] { name });
    db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
  }

  /**
   * Gets a setting value (key-value pair)
   * @param keyName
   */
  public String getSettingsKeyValue(String keyName){
    String settingsValue = null;
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT keyvalue FROM SETTINGS WHERE keyname=?";
    Log.d(TAG, "Query:" + query);
    // String.valueOf turns a null key into the text "null". A key with no row returns null.
    Cursor cur = db.rawQuery(query, new String[] { String.valueOf(keyName) });
    if(cur.moveToNext()) {
      settingsValue = cur.getString(0);
    }
    cur.close();
    db.close();
    return settingsValue;
  }

  /**
   * Add the bridge entry
   * @param name
   * @param phonenumber
   * @param dialingFormat
   */
  public void addBridge(String name, String phonenumber, String dialingFormat) {
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT isDefault FROM BRIDGES";
    Log.d(TAG, "Query: " + query);
    Cursor cur = db.rawQuery(query, null);

    // The first bridge ever added becomes the default ('y'). Once any row exists, new bridges get
    // 'n'.
    if (cur.moveToNext()) {
      query = "INSERT INTO BRIDGES(name, phonenumber, isdefault, dialingFormat) VALUES (?, ?, 'n', ?)";
    } else {
      query = "INSERT INTO BRIDGES(name, phonenumber, isdefault, dialingFormat) VALUES (?, ?, 'y', ?)";
    }
    Log.d(TAG, "Query:" + query);
    db.execSQL(query, new Object[] { name, phonenumber, dialingFormat } );
  	cur.close();
    db.close();
  }

  /**
   * Delete the bridge entry with the given name
   * @param name
   */
  public void deleteBridge(String name) {
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT isDefault FROM BRIDGES WHERE name=?";
    Log.d(TAG, "Query:" + query);
    Cursor cur = db.rawQuery(query, new String[] { name });
    // "n" stays when no row has this name, so no default reassignment happens for an unknown
    // bridge.
    String isDefault = "n";
    if(cur.moveToNext()) {
      isDefault = cur.getString(0);
    }
    query = "DELETE FROM BRIDGES WHERE name=?";
    Log.d(TAG, "Query:" + query);
    db.execSQL(query, new Object[] { name });
    // When the default is deleted, the first remaining bridge in case-insensitive name order
    // becomes default. Deleting the last bridge leaves none.
    if ("y".equals(isDefault)) {
      query = "SELECT name FROM BRIDGES ORDER BY lower(name)";
      Log.d(TAG, "Query:" + query);
      String newName = null;
      cur.close();
      cur = db.rawQuery(query, null);
      if (cur.moveToNext()) {
        newName = cur.getString(0);
      }
      if (newName != null) {
        query = "UPDATE BRIDGES SET isDefault='y' WHERE name=?";
        Log.d(TAG, "Query:" + query);
        db.execSQL(query, new Object[] { newName });
      }
    }
  	cur.close();
    db.close();
  }

  /**
   * Update the bridge entry
   * @param oldName
   * @param name
   * @param phonenumber
   * @param dialingFormat
   */
  public void updateBridge(String oldName, String name, String phonenumber, String dialingFormat) {
    SQLiteDatabase db = getReadableDatabase();
    // isdefault is not touched, so a renamed default bridge stays default.
    String query = "UPDATE BRIDGES SET name = ?, phonenumber=?, dialingFormat=? WHERE name=?";
    Log.d(TAG, "Query:" + query);
    db.execSQL(query, new Object[] { name, phonenumber, dialingFormat, oldName });
    db.close();
  }

  public boolean isThereBridgeWithName(String name) {
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT name FROM BRIDGES WHERE name=?";
    Log.d(TAG, "Query:" + query);
    // The name must match exactly, including case.
    Cursor cur = db.rawQuery(query, new String[] { name });
    boolean nameExists = cur.moveToNext();
  	cur.close();
    db.close();
    return nameExists;
  }

  /**
   * Returns the configuration as a | separated string
   */
  public String getConfigurationString() {
    String result = "";
    SQLiteDatabase db = getReadableDatabase();
    String query = "SELECT name, phonenumber, isdefault, dialingFormat FROM BRIDGES ORDER BY lower(name)";
    Cursor cur = db.rawQuery(query, null);
    while(cur.moveToNext()) {
      // Each bridge becomes "name;phone;isdefault;format|", so two bridges give
      // "A;111;y;p|B;222;n;p|". A null column is written as "null", and no bridges give "".
      result += cur.getString(0) + ";" + cur.getString(1) + ";" + cur.getString(2) + ";" + cur.getString(3) + "|";
    }
  	cur.close();
    db.close();
    return result;
  }
  
  /**
   * Returns the configuration as a | separated string
   */
  public static String getConfigurationString(ArrayList<BridgeEntry> bridgeEntries) {
    String result = "";
    
    for (BridgeEntry entry : bridgeEntries) {
      // Produces the same record format from in-memory entries, with location in the name
      // position, without touching the database.
      result += entry.location + ";" + entry.phoneNumber + ";" + entry.isDefault + ";" + entry.dialingFormat + "|";
    }
    
    return result;
  }  

  /**
   * Imports the gateways into the database
   * @param gatewayString
   */
  public int importGateways(String gatewayString) {
    int importNumber = 0;
    StringTokenizer tok1 = new StringTokenizer(gatewayString, "|");
    while(tok1.hasMoreTokens()) {
      StringTokenizer tok2 = new StringTokenizer(tok1.nextToken(), ";");
      // StringTokenizer drops empty fields, so "A;;y;p" counts 3 tokens and is skipped. Only
      // records with exactly four non-empty fields import.
      if(tok2.countTokens() == 4) {
        String location = tok2.nextToken();
        String phone = tok2.nextToken();
        // The default flag is not imported
        tok2.nextToken();
        String dialingFormat = tok2.nextToken();
        // On a name clash, suffixes are tried from 1 upward: with "Office" and "Office 1" taken,
        // the entry is stored as "Office 2".
        if (isThereBridgeWithName(location)) {
          String n = location;
          int counter = 1;
          while(isThereBridgeWithName(n)) {
            n = location + " " + counter;
            counter++;
          }
          location = n;
        }
        // Because the imported default flag is dropped, addBridge decides it, and only an empty
        // table makes the first import default.
        addBridge(location, phone, dialingFormat);
        importNumber++;
      }
    }
    return importNumber;
  }

  /**
   * Converts the gateway string into a list of bridge entries
   * @param gatewayString
   */
  public static ArrayList<BridgeEntry>  convertGateways(String gatewayString) {
    ArrayList<BridgeEntry> gatewayList = new ArrayList<BridgeEntry>();
    StringTokenizer tok1 = new StringTokenizer(gatewayString, "|");
    while(tok1.hasMoreTokens()) {
      StringTokenizer tok2 = new StringTokenizer(tok1.nextToken(), ";");
      if(tok2.countTokens() == 4) {
        String location = tok2.nextToken();
        String phone = tok2.nextToken();
        String def = tok2.nextToken();
        String dialingFormat = tok2.nextToken();
        // Unlike importGateways, this keeps the record's default flag as written and does not
        // rename duplicates or touch the database.
        gatewayList.add(new BridgeEntry(location, phone, def, dialingFormat));
      }
    }
    return gatewayList;
  }
  
  /**
   * Get the bridge with the bridge name
   * @param name
   */
  public BridgeEntry getBridgeWithName(String name) {
    BridgeEntry bridgeEntry = null;
    SQLiteDatabase db = getReadableDatabase();
    Cursor cur = db.rawQuery("SELECT name, phonenumber, isdefault, dialingFormat FROM BRIDGES WHERE name=?", new String[] { name });
    // Returns null when no bridge has the name, unlike getFavorite, which returns an empty bean.
    if (cur.moveToNext()) {
      bridgeEntry = new BridgeEntry(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3));
    }
    cur.close();
    db.close();
    return bridgeEntry;
  }
}
