/*
 * A ClickableSpan that, when tapped, passes the word it was built with to its OnClickListener. If
 * the listener is null, the tap is ignored.
 */
package com.ixneria.ccd.activity.util;

import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {


    private OnClickListener mListener;

    public String mWord; // the spanned text passed to the listener on click


    public ClickSpan(OnClickListener listener, String word) {
        this.mListener = listener;
        this.mWord = word;
    }


    public void onClick(View widget) {
        if (mListener != null)
            mListener.onClick(mWord);
    }


    public interface OnClickListener {
        public void onClick(String word);
    }
}
