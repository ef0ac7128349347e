package de.peldatec.common.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Opens the market page of this app when the user agrees to rate it.
 * In any case we refrain from asking again.
 */
final class RatingDialogListener implements DialogInterface.OnClickListener {

    /**
     * refers to the current activity
     */
    final ActivityExt activity;

    RatingDialogListener(final ActivityExt context) {
        this.activity = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // invoke the marketplace application
        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.activity.getPackageName()));
        // NO_HISTORY keeps the market page out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            // If this fails, e.g. with no app for market links, an alert is posted to the UI
            // thread.
            this.activity.startActivity(intent);
        } catch (Exception e) {
            // if the invocation wasn't a success then show an alert
            this.activity.runOnUiThread(new MarketErrorNotifier(this));
        } finally {
            // don't ask again
            final SharedPreferences.Editor prefs = this.activity.getSharedPrefs().edit();

            // This is in finally, so the flag is written whether or not the store opened. It is
            // the same value that RatingDismissListener writes.
            prefs.putInt("ratingAppUser", Integer.MIN_VALUE);
            prefs.commit();
        }
    }
}
