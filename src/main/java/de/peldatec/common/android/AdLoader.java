package de.peldatec.common.android;

/**
 * Loads a new ad into the banner view
 */
final class AdLoader implements Runnable {

    /**
     * refer to the owner of this runnable
     */
    private AdHolder owner;

    AdLoader(final AdHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Any failure is swallowed, including a null banner view.
        try {
            this.owner.adBannerView.getClass().getMethod("loadAd", new Class[0]).invoke(this.owner.adBannerView, new Object[0]);
        } catch (Exception e) {
        }
    }
}
