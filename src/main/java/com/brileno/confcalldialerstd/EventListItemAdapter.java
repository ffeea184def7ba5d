/*
 * Adapter that draws each event row from its map in data: the subject, the start time, a line
 * describing what would be dialed, and an icon showing whether the event can be called. Each map
 * supplies "subject", "timeFrom" as epoch milliseconds, "isDirectGatewayCall", "confCodeRetrieved"
 * and "phoneNumRetrieved". Bridges are loaded once in the constructor and only decide the icon.
 * Recycled row views are reused and only inflated when absent.
 */
package com.brileno.confcalldialerstd;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixneria.ccd.DatabaseHelper;
import com.ixneria.ccd.bean.BridgeEntries;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventListItemAdapter extends SimpleAdapter {

	/**
	 * Short time style of the default locale, shared by every adapter instance.
	 */
	public static DateFormat sdf = DateFormat.getTimeInstance(DateFormat.SHORT);
    private Context context;
    /**
     * Kept because getView binds every field itself from these maps instead of relying on
     * SimpleAdapter's from/to binding.
     */
    private List<? extends Map<String,String>> data;
	private BridgeEntries bridges;

    public EventListItemAdapter(Context context, List<? extends Map<String,String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
		this.bridges = new BridgeEntries(DatabaseHelper.getInstance(context, context.getResources()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
 
        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.event_row, parent, false);
        }

		TextView subject = (TextView) v.findViewById(R.id.subject);
		TextView time = (TextView) v.findViewById(R.id.timeFrom);
		ImageView callImage = (ImageView) v.findViewById(R.id.callImage);
		TextView confCode = (TextView) v.findViewById(R.id.confCodeText);

		Map<String, String> titleMap = data.get(position);

		subject.setText(titleMap.get("subject"));
		// "timeFrom" is parsed as milliseconds since the epoch. Lowercasing turns "9:30 AM" into
		// "9:30 am", which is what the "m" test below looks for.
		String startTime = sdf.format(new Date(Long.valueOf(titleMap.get("timeFrom")).longValue())).toLowerCase();
		time.setText(startTime);

		// smaller text when the time carries an am/pm marker
		if (startTime.indexOf("m") > -1) {
			// getDimension returns pixels, hence the COMPLEX_UNIT_PX unit.
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.list_entry_size_time_ampm));
		}

		// Order matters: a direct gateway call shows number#code, for example phone 5551234 and
		// code 987 give the label plus "5551234#987". Otherwise a code wins over a phone number,
		// and with neither the line is blank.
		if (Boolean.parseBoolean(titleMap.get("isDirectGatewayCall"))) {
			confCode.setText(v.getResources().getString(R.string.activity_main_item_direct_gateway_call) + titleMap.get("phoneNumRetrieved")  + "#" + titleMap.get("confCodeRetrieved"));
		} else if (!"".equals(titleMap.get("confCodeRetrieved"))) {
			confCode.setText(v.getResources().getString(R.string.activity_main_item_conf_code) + titleMap.get("confCodeRetrieved"));
		} else if (!"".equals(titleMap.get("phoneNumRetrieved"))) {
			confCode.setText(v.getResources().getString(R.string.activity_main_item_direct_call) + titleMap.get("phoneNumRetrieved"));
		} else {
			confCode.setText("");
		}

		// The call icon needs both something to dial and a default bridge. An event that has only
		// a phone number still gets the calendar icon when no default bridge exists.
		if ("".equals(titleMap.get("phoneNumRetrieved")) && "".equals(titleMap.get("confCodeRetrieved"))) {
			callImage.setImageResource(R.drawable.ic_date_range);
		} else if (bridges.getDefault() == null) {
			callImage.setImageResource(R.drawable.ic_date_range);
		} else {
			callImage.setImageResource(R.drawable.ic_call);
		}

		return v;
	}
}
