package com.ixneria.ccd;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.brileno.confcalldialerstd.CallActivity;
import com.ixneria.ccd.bean.BridgeEntries;
import com.ixneria.ccd.bean.EventEntry;

/**
 * This class helps with dialing internationally dialing locations.
 */
public class DialHelper {
    /**
     * Reassigned at the start of every dial method, so between calls it still refers to the most
     * recent caller's context.
     */
    private static Context context;

    /**
     * A helper method to help dialing depending on what type of information is provided via the
     * EventEntry
     *
     *
     * @param callingContext usually an activity but can be the main context from the Notification
     *                       Service.
     * @param event the event to dial
     * @param fromNotifiction was this call coming from the notification service?
     * @return success
     */
    public static boolean dialWithEvent(Context callingContext, EventEntry event, boolean fromNotifiction){
        context = callingContext;

        // A phone number with a null or empty conference code is dialed directly with a tel: URI
        // and never goes through CallActivity or a bridge.
        if((event.confCodeRetrieved == null || "".equals(event.confCodeRetrieved)) && event.phoneNumRetrieved != null && !"".equals(event.phoneNumRetrieved)){
            //only the phone number is provided, so respect the data provider and dial
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + event.phoneNumRetrieved));
            // Starting an activity from a non-activity context, such as the notification service,
            // requires a new task.
            if(fromNotifiction) callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Runtime permission checks only exist from API 23 (M). Below that, CALL_PHONE is
            // granted at install time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Cannot make call, Phone Call privaleges are not assigned. Please add them in Settings.", Toast.LENGTH_LONG).show();
            } else {
                context.startActivity(callIntent);
            }

            // Returns true even when only the toast was shown. True means a dial path was chosen,
            // not that a call started.
            return true;
        }


        // Gateway calls are handed to CallActivity whether or not a conference code or a default
        // bridge exists.
        if(event.isDirectGatewayCall){
            //build full number based on gateway string, dial using Abz CCD
            dialWithConfCode(callingContext, event.confCodeRetrieved, event.leaderPinRetrieved, event.phoneNumRetrieved, true, fromNotifiction, event.isGenesysCall);
            return true;
        } else{
            if(event.confCodeRetrieved != null && !"".equals(event.confCodeRetrieved)){
                // A conference code alone is not enough. It can only be dialed through the default
                // bridge, so without one nothing is dialed.
                BridgeEntries bridgeEntries = new BridgeEntries(DatabaseHelper.getInstance(callingContext,  context.getResources()));
                if(bridgeEntries.getDefault() != null){
                    dialWithConfCode(callingContext, event.confCodeRetrieved, event.leaderPinRetrieved, event.phoneNumRetrieved, false, fromNotifiction, event.isGenesysCall);
                    return true;
                }
            }
        }

        // Reached when there is neither a phone number nor a conference code, or when there is a
        // code but no default bridge.
        return false;
    }

    /**
     * Simple routine to ask Abz CCD to dial the conference code and if present, the meeting host
     * or leader pin.
     *
     * @param callingContext context that is calling the function (typically an activity context)
     * @param confCode the code to dial with help from the default bridge (all country codes, etc.)
     * @param confLeaderPin option d passcode code to dial (used for facilitator, leader, or host)
     */
    public static void dialWithConfCode(Context callingContext, String confCode, String confLeaderPin, boolean fromNotification, boolean isGenesysCall){
        context = callingContext;
        Intent abzCallIntent = new Intent(context, CallActivity.class);
        abzCallIntent.putExtra("confCode", confCode);
        abzCallIntent.putExtra("isGenesys", isGenesysCall);
        // The leader pin extra is left out when the pin is null or empty, so the receiver sees it
        // as absent rather than as an empty string.
        if(confLeaderPin != null && !"".equals(confLeaderPin)){
            abzCallIntent.putExtra("confLeaderPin", confLeaderPin);
        }

        if(fromNotification){
            abzCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Cannot make call, Phone Call privaleges are not assigned. Please add them in Settings.", Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(abzCallIntent);
        }
    }

    /**
     * Routine to handle the ability to tell Abz CCD to direct dial to a phone number bypassing the
     * default bridge.
     * @param callingContext the context calling the dial method
     * @param confCode the code to dial with help from the default bridge (all country codes, etc.)
     * @param confLeaderPin  option d passcode code to dial (used for facilitator, leader, or host)
     * @param directPhoneNumber the full phone number to dial
     * @param isDirectGatewayCall is this call dialing a phone number (no bridge)?
     * @param fromNotification is this call dialed from a notification?
     */
    public static void dialWithConfCode(Context callingContext, String confCode, String confLeaderPin, String directPhoneNumber, boolean isDirectGatewayCall, boolean fromNotification, boolean isGenesysCall){
        context = callingContext;
        Intent abzCallIntent = new Intent(context, CallActivity.class);
        abzCallIntent.putExtra("isGenesys", isGenesysCall);
        abzCallIntent.putExtra("confCode", confCode);
        if(confLeaderPin != null && !"".equals(confLeaderPin)){
            abzCallIntent.putExtra("confLeaderPin", confLeaderPin);
        }
        // Added even when null. The gateway flag below tells the receiver whether this number is
        // used.
        abzCallIntent.putExtra("directPhoneNumber", directPhoneNumber);
        abzCallIntent.putExtra("isDirectGatewayCall", isDirectGatewayCall);

        if(fromNotification){
            abzCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Cannot make call, Phone Call privaleges are not assigned. Please add them in Settings.", Toast.LENGTH_LONG).show();
        } else {
            context.startActivity(abzCallIntent);
        }
    }

}
