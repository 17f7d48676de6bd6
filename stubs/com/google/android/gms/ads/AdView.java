// Stand-in for the ad service: a banner view that loads and shows nothing (it takes no space).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** No ad is ever loaded, so the banner stays hidden. */
    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
