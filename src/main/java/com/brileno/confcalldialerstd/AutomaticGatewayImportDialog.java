/*
 * The activity shows only a yes/no dialog and finishes on every outcome, including a cancel with
 * back. On yes it builds one pipe-joined string from the default gateway setups whose domain
 * appears in a supported calendar's owner, and passes it to SelectEntriesForImport as an extra.
 */
package com.brileno.confcalldialerstd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixneria.ccd.CalendarInfoHelper;
import com.ixneria.ccd.GatewayDefaultSetups;
import com.ixneria.ccd.bean.CalendarInfoBean;

import java.util.List;

/**
 * Offers the built-in gateways of GatewayDefaultSetups for the domains that own the supported
 * calendars. Yes hands them to SelectEntriesForImport, where the user ticks the ones to import.
 */
public class AutomaticGatewayImportDialog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setMessage(R.string.automatic_import_question)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent selectEntriesIntent = new Intent(getBaseContext(), SelectEntriesForImport.class);
                        // The string is empty when no supported calendar matches a built-in
                        // domain.
                        selectEntriesIntent.putExtra(SelectEntriesForImport.ENTRIES_INPUT_KEY, getGatewaysOfSupportedCalendars());
                        startActivity(selectEntriesIntent);
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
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

    /**
     * The gateways string of every domain that owns a supported calendar, each domain once.
     */
    private String getGatewaysOfSupportedCalendars() {
        StringBuilder gateways = new StringBuilder();
        List<CalendarInfoBean> calendars = CalendarInfoHelper.getSupportedCalendars(this);
        // Setups are the outer loop and the break stops at the first matching calendar, so each
        // setup is added at most once and in the order of DATA; two calendars at example.com add
        // its gateways once.
        for (String[] setup : GatewayDefaultSetups.DATA) {
            for (CalendarInfoBean calendar : calendars) {
                if (calendar.accountOwner.indexOf("@" + setup[0]) > -1) {
                    gateways.append(gateways.length() > 0 ? "|" : "").append(setup[1]);
                    break;
                }
            }
        }
        return gateways.toString();
    }
}
