package de.peldatec.common.android;

import android.view.View;

/**
 * Removes an ad view from the flipper and continues with the next view, if available
 */
final class AdViewRemover implements Runnable {

    /**
     * refer to the owner of this runnable
     */
    private AdHolder owner;
    /**
     * the AdView to remove
     */
    private View view;
    /**
     * callback to get executed when all ads were removed
     */
    private Runnable callback;

    AdViewRemover(final AdHolder owner, final View view) {
        this.owner = owner;
        this.view = view;
        this.callback = null;
    }

    @Override
    public final void run() {
        // With a null view nothing is removed; only the next child is chosen.
        if (this.view != null) {
            this.owner.adFlipper.removeView(this.view);
            // Once the flipper has moved on to the ad container, that ad is hidden and destroyed
            // by reflection; failures are ignored.
            if (this.owner.adFlipper.getCurrentView() == this.owner.adContainer) {
                // stop showing ads
                try {
                    this.owner.adView.getClass().getMethod("hideAd", new Class[0]).invoke(this.owner.adView, new Object[0]);
                    this.owner.adView.getClass().getMethod("destroyAd", new Class[0]).invoke(this.owner.adView, new Object[0]);
                } catch (Exception e) {
                }
            }
        }

        // continue with a different type of ad?
        if (this.owner.adFlipper.getChildCount() == 0) {
            // The flipper has no child left: only then does the callback run, and only if one is
            // set.
            if (this.callback != null) {
                this.callback.run();
            }
        } else {
            // Otherwise the first remaining child is shown, and if it is the banner view a new ad
            // is requested.
            this.owner.adFlipper.setDisplayedChild(0);
            if (this.owner.adBannerView != null && this.owner.adFlipper.getCurrentView() == this.owner.adBannerView) {
                // load a new ad in that case
                try {
                    this.owner.adBannerView.getClass().getMethod("loadAd", new Class[0]).invoke(this.owner.adBannerView, new Object[0]);
                } catch (Exception e) {
                }
            }
        }
    }
}
