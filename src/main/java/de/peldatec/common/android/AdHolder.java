package de.peldatec.common.android;

import android.view.View;
import android.widget.ViewAnimator;

/**
 * Holds the views showing ads
 */
class AdHolder {
    /**
     * switches between the ad container and other views
     */
    ViewAnimator adFlipper;
    /**
     * view containing the ad view
     */
    View adContainer;
    /**
     * the ad view, only used through reflection
     */
    Object adView;
    /**
     * banner view, only used through reflection
     */
    View adBannerView;
    /**
     * additional margin for docking the ad view
     */
    int dockingMargin;
}
