package com.ixneria.ccd;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.brileno.confcalldialerstd.NotificationCheckService;
import com.brileno.confcalldialerstd.R;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is meant to be a generic helper class.
 */
public class GenericHelper {
    private static final String TAG = "GenericHelper";

    public static final String EMPTY_STRING = "";
    public static final String EMPTY_JSON_ARRAY = "[]";
    public static final String STRING_ARRAY_SEPARATOR = ";";
    /**
     * ISO-8859-1 maps each byte 0-255 to exactly one char and back, so compressed bytes survive
     * being held in a String.
     */
    public static final String GZIP_CHARSET = "ISO-8859-1";

    /**
     * The setting that holds the URL shortener API's address, and its default. The import by code
     * and the v2 import link expand their short URLs through it.
     */
    public static final String URL_SHORTENER_API_KEY = "url_shortener_api";
    public static final String URL_SHORTENER_API = "https://www.googleapis.com/urlshortener/v1/url";

    /**
     * Sends the GET request and returns "longUrl" from the JSON answer. Any failure, an error
     * status included, throws.
     */
    public static String readLongUrl(String requestUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("longUrl");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Schedules the service alarm only once. FLAG_NO_CREATE returns null when no matching
     * PendingIntent exists. The request code and the intent must match in both calls, or every call
     * would schedule again.
     */
    public static void setupTheNotificationService(Context context){
        Intent intent = new Intent(context, NotificationCheckService.class);
        //check if the alarm for the service is already scheduled
        PendingIntent pendingIntent = PendingIntent.getService(context,NotificationCheckService.NOTIFICATION_SERVICE_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        if(pendingIntent == null){
            pendingIntent = PendingIntent.getService(context,NotificationCheckService.NOTIFICATION_SERVICE_REQUEST_CODE,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Fires immediately, then every 60000 ms (one minute). RTC does not wake a sleeping
            // device.
            alarmManager.setRepeating(AlarmManager.RTC,System.currentTimeMillis(),NotificationCheckService.NOTIFICATION_SERVICE_INTERVAL,pendingIntent);
        }
    }

    /**
     * The value may have been stored as a string, so getInt throws and the string is parsed
     * instead, e.g. "3" gives 3. If parsing also fails, defaultValue is returned.
     */
    public static int getIntPreferenceValue(Context context, String key, int defaultValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        try{
            return sp.getInt(key, defaultValue);
        } catch (Exception e) {
            try {
                return Integer.parseInt(sp.getString(key, String.valueOf(defaultValue)));
            } catch (Exception parseException) {
                Log.d(TAG,"Problem while retrieving key:" + key + " exception:" + e.getMessage());
            }
        }
        return defaultValue;
    }

    public static boolean getBooleanPreferenceValue(Context context, String key, boolean defaultValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(key,defaultValue);
    }

    public static void setBooleanPreferenceValue(Context context, String key, boolean value){
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putBoolean(key, value);
        spe.apply();
    }

    public static String getStringPreferenceValue(Context context, String key, String defaultValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null defaultValue becomes the text "null" through String.valueOf.
        return sp.getString(key, String.valueOf(defaultValue));

    }

    public static void setStringPreferenceValue(Context context, String key, String value){
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putString(key, value);
        spe.apply();
    }

    public static void setIntPreferenceValue(Context context, String key, int value){
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putInt(key, value);
        spe.apply();
    }

    /**
     * The separator is a regex for split. A removed item still leaves its separator behind, e.g.
     * removing "b" from "a;b;c" stores "a;;c". A preference not yet stored is read as
     * defaultValue, the default list that the caller shows.
     */
    public static void removeItemFromMultiStringPrefence(Context context, String key, String valueToRemove, String defaultValue, String separator) {
        String preferenceValue = getStringPreferenceValue(context, key, defaultValue);
        String[] existingValues = preferenceValue.split(separator);
        StringBuilder valueBuilder = new StringBuilder();
        if (existingValues != null) {
            if (existingValues.length > 0) {
                for (int i = 0; i < existingValues.length; i++) {
                    String tempValue = existingValues[i];
                    if (!tempValue.equals(valueToRemove)) {
                        if (tempValue.length() > 0) {
                            valueBuilder.append(tempValue);
                        }
                    }
                    // do not want a trailing separator
                    if ((i + 1) < existingValues.length) {
                        valueBuilder.append(separator);
                    }
                }
            }
        }
        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(context).edit();
        spe.putString(key, valueBuilder.toString());
        spe.apply();
    }

    /**
     * Null and empty input are returned unchanged. Returns null if compression fails.
     */
    public static String compress(String value){
        if(value == null || value.length() == 0){
            return value;
        }

        String zipedOutputString = null;
        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream zipedOut = new GZIPOutputStream(baos);
            // Encoded with the platform default charset; decompress decodes with the same default.
            zipedOut.write(value.getBytes());
            zipedOut.close();
            zipedOutputString = baos.toString(GZIP_CHARSET);
        } catch (Exception e){
            android.util.Log.e(TAG, "Error while compressing string:" + value, e);
        }
        return zipedOutputString;
    }

    public static String decompress(String input){
        if(input == null || input.length() == 0){
            return input;
        }
        String outputString = null;

        // Used both as the GZIP stream's internal buffer size and as the read chunk size.
        final int BUFFER_SIZE  = 32;
        try{
            ByteArrayInputStream is = new ByteArrayInputStream(input.getBytes(GZIP_CHARSET));
            GZIPInputStream zipedIs = new GZIPInputStream(new BufferedInputStream(is), BUFFER_SIZE);
            // collect all bytes first so multi-byte characters are not split between reads
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            while((bytesRead = zipedIs.read(buffer)) != -1){
                decompressed.write(buffer, 0, bytesRead);
            }
            zipedIs.close();
            is.close();
            outputString = new String(decompressed.toByteArray());
        } catch (Exception e){
            android.util.Log.e(TAG, "Error while decompressing string:" + input, e);
        }

        return outputString;
    }

    /**
     * Converts a list of Strings into a single separated string.  The separator is passed in.
     *
     * @param strings list representing items to be converted into a single string
     * @param separator separator to add between items
     * @return a single string with each item separated by separator
     */
    public static String toString(ArrayList<String> strings, String separator) {
        // Empty items are skipped, and every kept item gets a separator, so the result has a
        // trailing one, e.g. ["a","b"] with ";" gives "a;b;".
        if (strings == null || strings.size() == 0) {
            return EMPTY_STRING;
        }
        StringBuilder sb = new StringBuilder();
        for (String item : strings) {
            if (!EMPTY_STRING.equals(item)) {
                sb.append(item);
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static ArrayList<String> toList(String data, String separator){
        // Each character of separator is its own delimiter, and runs of delimiters yield no empty
        // tokens, so "a;;b;" gives [a, b].
        StringTokenizer st = new StringTokenizer(data, separator);
        ArrayList<String> items = new ArrayList<String>();

        while(st.hasMoreTokens()){
            String token = st.nextToken();
            if(!EMPTY_STRING.equals(token)){
                items.add(token);
            }
        }

        return items;
    }

    public static ArrayList<String> toCalendarsList(String data){
        StringTokenizer st = new StringTokenizer(data, GenericHelper.STRING_ARRAY_SEPARATOR);
        ArrayList<String> items = new ArrayList<String>();

        while(st.hasMoreTokens()){
            items.add(st.nextToken());
        }

        return items;
    }

    /**
     * Starts just after the first '+'. With no '+', indexOf gives -1 and scanning starts at index
     * 0. Collects digits and delimeterSkipChar up to the first other character, e.g. "+1-800 x"
     * with '-' gives "1-800".
     */
    public static String getDelimetedPhoneNum(String input, char delimeterSkipChar){
        int i = input.indexOf('+');
        StringBuilder sb = new StringBuilder();
        while((++i) < input.length()){
            if(Character.isDigit(input.charAt(i)) || input.charAt(i) == delimeterSkipChar){
                sb.append(input.charAt(i));
            } else {
                return sb.toString();
            }
        }
        return sb.toString();
    }

    /**
     * Method to detect possible phone numbers from a string.  This method is convenient when parsing
     * text from a calendar description, a text message, etc. looking for possible phone numbers.
     *
     * @param input the text being examined
     * @return a list of potential phone numbers
     */
    public static ArrayList<String> detectPhoneNumber(String input){
        // Only numbers written with a leading '+' are detected. Dots, dashes and spaces inside a
        // number are ignored, e.g. "+1 555-123.4567;" gives "+15551234567".
        ArrayList<String> potentialNumbers = new ArrayList<String>();

        if(input == null || input.indexOf("+") <= -1){
            return potentialNumbers;
        }

        //only search for international formatted phone numbers: +00000000000
        boolean startAdding = false;
        String current = "+";
        for(int i = 0; i < input.length(); i++){
            char currentChar = input.charAt(i);
            // A second '+' ends the current number and adds it without the length or duplicate
            // checks used elsewhere.
            if(currentChar == '+'){
                if(startAdding){
                    if(!"".equals(current)){
                        potentialNumbers.add(current);
                        current = "+";
                    }
                } else {
                    startAdding = true;
                }
            } else if(startAdding && currentChar != '.' && currentChar != '-' && currentChar != ' '){
                if(Character.isDigit(currentChar)){
                    current += currentChar;
                } else {
                    //not a valid character
                    //add the string if valid
                    if(!"".equals(current.trim()) && !"+".equals(current.trim()) && !potentialNumbers.contains(current) && current.length() > 6){
                        potentialNumbers.add(current);
                    }
                    // A run too short or already found is dropped, so it never joins the next
                    // number.
                    current = "+";
                    startAdding = false;
                }
            }
        }

        // Adds a number that runs to the end of the input.
        if(!"".equals(current.trim()) && !"+".equals(current.trim()) && !potentialNumbers.contains(current) && current.length() > 6){
            potentialNumbers.add(current);
        }

        return potentialNumbers;
    }

    public static boolean isSkypeClientInstalled(Context context) {
        PackageManager myPackageMgr = context.getPackageManager();
        try {
            myPackageMgr.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static void installSkype(Context context){
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Lets the market intent start from a non-activity context.
        context.startActivity(marketIntent);
    }

    public static String createDialingString(Context context, String phoneUserNum, String confCode, String confLeaderPin){
        String tempNum = phoneUserNum;

        if(confCode != null && !EMPTY_STRING.equals(confCode)){
            //add configuration conf code and phone number formatting
            String formatStr = context.getResources().getStringArray(R.array.dialing_formats)[0];

            int numberCodePause = GenericHelper.getIntPreferenceValue(context, "pref_delay_between_number_and_code_key", 2);

            // Pause setting 0 or 2 keeps two commas, 1 uses one and 3 uses three. Any other value
            // leaves the format as is. The replacement only applies if the format contains exactly
            // "phone-number,,conf-code".
            switch(numberCodePause){
                case 0:
                case 2:
                    //formatStr is ok (no change needed)
                    break;
                case 1:
                    formatStr = formatStr.replace("phone-number,,conf-code", "phone-number,conf-code");
                    break;
                case 3:
                    formatStr = formatStr.replace("phone-number,,conf-code", "phone-number,,,conf-code");
                    break;
            }

            formatStr = formatStr.replace("phone-number", tempNum);

            // With format "phone-number,,conf-code,#", number "+15551234567", code "987654" and
            // setting 3, the result is "+15551234567,,,987654,#".
            formatStr = formatStr.replace("conf-code", confCode);

            tempNum = formatStr;
        }

        // The pin is appended even when there is no conference code, e.g. pin "4321" with the
        // default "#1" adds "**,4321#1".
        if(confLeaderPin != null && !EMPTY_STRING.equals(confLeaderPin)){
            String customChars = GenericHelper.getStringPreferenceValue(context, "pref_char_after_leader_pin", "#1");
            String leaderPinStr = "**," + confLeaderPin + customChars;
            tempNum += leaderPinStr;
        }

        return tempNum;
    }

    /**
     * Checks whether the string passed in is null or empty.
     *
     * @param confCode any string (typically a conference code)
     * @return is the string null or empty?
     */
    public static boolean isNullOrEmpty(String confCode) {
        if (confCode == null) {
            return true;
        }

        if (EMPTY_STRING.equals(confCode)) {
            return true;
        }

        return false;
    }

    /**
     * Method that will create a sanatized phone number.
     * This method simply filters out dots, dashes and spaces, it is up to the code/user to ensure that the
     * phone number is valid  without this method (such as International code, etc).
     *
     * @param number the phone number to sanatize
     * @return the input phone number without those characters
     */
    public static String sanitizePhoneNumber (String number) {
        // replaceAll takes a regex, where a bare "." would match every character. Parentheses and
        // other characters are kept.
        String output = number.replaceAll("[.]", "");
        output = output.replaceAll("-", "");
        return output.replaceAll(" ", "");
    }

}
