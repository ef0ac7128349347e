package de.peldatec.common.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Used to react on visibility changes
 */
final class AdContainerView extends LinearLayout {

    /**
     * refer to the context where the ad container is used
     */
    private AdHolder adHolder;

    AdContainerView(final AdHolder adHolder, final Context context) {
        super(context);
        this.adHolder = adHolder;
    }

    @Override
    protected final void onVisibilityChanged(final View changedView, final int visibility) {
        // Also called when an ancestor changes visibility, in which case changedView is that
        // ancestor.
        switch (visibility) {
            case View.VISIBLE:
                // when ad became visible continue showing it
                try {
                    // only load ads if the flipper is visible and shows this container first
                    if (this.adHolder.adFlipper != null && this.adHolder.adFlipper.getVisibility() == View.VISIBLE && this.adHolder.adFlipper.indexOfChild(this.adHolder.adContainer) == 0) {
                        // first update the AdView's display, then start loading ads
                        this.adHolder.adView.getClass().getMethod("setAdditionalDockingMargin", new Class[]{int.class}).invoke(this.adHolder.adView, new Object[]{Math.max(0, this.adHolder.dockingMargin)});
                        // Reflection failures, including a missing ad view or method, are ignored.
                        this.adHolder.adView.getClass().getMethod("loadAd", new Class[0]).invoke(this.adHolder.adView, new Object[0]);
                    }
                } catch (Exception e) {
                }
                break;
            case View.GONE:
                // remove the ad when the container is gone
                try {
                    // Only GONE destroys the ad; INVISIBLE keeps it without loading.
                    this.adHolder.adView.getClass().getMethod("destroyAd", new Class[]{}).invoke(this.adHolder.adView, new Object[]{});
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }
}
