/*
 * Binds each favorite, a map of string fields, to one row of a list and picks one of two layouts
 * by its "callingMethod" value. Rows whose method is "basic" show the phone number, conference
 * code and leader pin on separate lines. Every other row shows only the complex phone number. Both
 * paths set the visibility of every text line, so a recycled row never keeps lines from the
 * favorite it showed before.
 */
package com.ixneria.ccd.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brileno.confcalldialerstd.R;

import java.util.List;
import java.util.Map;

public class FavoritesListAdapter extends SimpleAdapter {
    private static final String TAG = "FavoritesListAdapter";
    private Context context;
    /**
     * This is the same list passed to the superclass, kept here so getView can read each
     * position's map by key.
     */
    private List<? extends Map<String, String>> data;


    public FavoritesListAdapter(Context context, List<? extends Map<String, String>> data,
                                int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and a new one is inflated only when none is offered;
        // attachToRoot is false because the list attaches the row itself.
        View row = convertView;
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inf.inflate(R.layout.favorite_list_row, parent, false);
        }

        // The views are looked up on every call, so the row layout must define all six ids or the
        // setText calls below will fail.
        TextView favorite_name = (TextView) row.findViewById(R.id.favorite_name);
        TextView favorite_phoneNumber = (TextView) row.findViewById(R.id.favorite_phoneNumber);
        TextView favorite_complexPhone = (TextView) row.findViewById(R.id.favorite_complexPhone);
        TextView favorite_conferenceCode = (TextView) row.findViewById(R.id.favorite_conferenceCode);
        TextView favorite_leaderPin = (TextView) row.findViewById(R.id.favorite_leaderPin);
        ImageView favoriteCallImage = (ImageView) row.findViewById(R.id.favorite_callImage);

        favorite_name.setText(data.get(position).get("name"));
        String complexPhoneNumber = data.get(position).get("complexPhoneNumber");
        // Basic favorites show number, conference code and leader pin separately; others show only the complex number
        if ("basic".equals(data.get(position).get("callingMethod"))) {
            // Only an exact empty string counts as unset here, and the row then gets the
            // date-range icon instead of the call icon.
            if ("".equals(data.get(position).get("basicPhoneNumber"))) {
                favorite_phoneNumber.setText(parent.getResources().getString(R.string.favorite_phone_num)+ ": " + parent.getResources().getString(R.string.not_set));
                favoriteCallImage.setImageResource(R.drawable.ic_date_range);
            } else {
                favorite_phoneNumber.setText(parent.getResources().getString(R.string.favorite_phone_num) + ": " + data.get(position).get("basicPhoneNumber"));
                favoriteCallImage.setImageResource(R.drawable.ic_call);
            }
            // This is set again because a recycled row from the complex branch had hidden it.
            favorite_phoneNumber.setVisibility(View.VISIBLE);

            // An empty code hides the line, while a code such as "1234" shows as the
            // conference-code label, then ": 1234".
            if ("".equals(data.get(position).get("basicConferenceCode"))) {
                favorite_conferenceCode.setVisibility(View.GONE);
            } else {
                favorite_conferenceCode.setText(parent.getResources().getString(R.string.favorite_conference_code) + ": "+ data.get(position).get("basicConferenceCode"));
                favorite_conferenceCode.setVisibility(View.VISIBLE);
            }

            if ("".equals(data.get(position).get("basicLeaderPin"))) {
                favorite_leaderPin.setVisibility(View.GONE);
            } else {
                favorite_leaderPin.setText(parent.getResources().getString(R.string.favorite_leader_pin) + ": " + data.get(position).get("basicLeaderPin"));
                favorite_leaderPin.setVisibility(View.VISIBLE);
            }
            // The basic layout never shows the complex number.
            favorite_complexPhone.setVisibility(View.GONE);
        }
        else {
            // This branch also takes any callingMethod other than exactly "basic", including a
            // missing one.
            if("".equals(complexPhoneNumber)) {
                favorite_complexPhone.setText(parent.getResources().getString(R.string.favorite_phone_num) + ": "+ parent.getResources().getString(R.string.not_set));
                favoriteCallImage.setImageResource(R.drawable.ic_date_range);
            }
            else {
                favorite_complexPhone.setText(parent.getResources().getString(R.string.favorite_phone_num) + ": "+ complexPhoneNumber);
                favoriteCallImage.setImageResource(R.drawable.ic_call);
            }
            favorite_complexPhone.setVisibility(View.VISIBLE);
            // Hides all three basic lines, which a recycled basic row may still show.
            favorite_phoneNumber.setVisibility(View.GONE);
            favorite_conferenceCode.setVisibility(View.GONE);
            favorite_leaderPin.setVisibility(View.GONE);

        }

        return row;
    }
}
