package com.brileno.confcalldialerstd;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.ixneria.ccd.bean.BridgeEntry;

import java.util.List;
import java.util.Map;

/**
 * Rows of list_row: the "isDefault" value ticks rowCheckBox when it is "y", where a plain
 * SimpleAdapter would write it into the checkbox as text. Every other view is bound as usual.
 */
public class BridgeListItemAdapter extends SimpleAdapter {

    public BridgeListItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (view.getId() != R.id.rowCheckBox) {
                    return false;
                }
                ((CheckBox) view).setChecked(BridgeEntry.DEFAULT_YES.equals(data));
                return true;
            }
        });
    }
}
