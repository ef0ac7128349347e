package de.peldatec.common.android;

/**
 * called if invoking the store wasn't successful; shows an alert in that case
 */
final class MarketErrorNotifier implements Runnable {

    /**
     * the object that owns this runner
     */
    private RatingDialogListener owner;

    /**
     * Create a new <code>MarketErrorNotifier</code>.
     * @param owner the object that owns this runner
     */
    MarketErrorNotifier(final RatingDialogListener owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // This shows a dialog, so it has to run on the UI thread; RatingDialogListener posts it
        // with runOnUiThread.
        DialogHelper.showMessage(this.owner.activity, this.owner.activity.getResourceString("msg_cantInvokeMarket"));
    }
}
