// Stand-in for NiftyNotification's Effects: how a banner comes in.
package com.gitonway.lee.niftynotification.lib;

import android.view.View;

public enum Effects {
    /** Slides in from the left edge. */
    thumbSlider;

    void in(View banner, long duration) {
        banner.setTranslationX(-banner.getResources().getDisplayMetrics().widthPixels);
        banner.animate().translationX(0).setDuration(duration);
    }
}
