/*
 * Stand-in for the ad banner, an ad service that is not rebuilt here. It inflates from XML as an
 * empty frame that shows no ad and, with no children, takes no room.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
