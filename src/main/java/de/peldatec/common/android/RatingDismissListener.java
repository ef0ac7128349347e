package de.peldatec.common.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Does not rate this app; instead we refrain from asking again
 */
final class RatingDismissListener implements DialogInterface.OnClickListener {

    private ActivityExt activity;

    RatingDismissListener(ActivityExt context) {
        this.activity = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // don't ask again
        final SharedPreferences.Editor prefs = this.activity.getSharedPrefs().edit();

        // Same value as RatingDialogListener writes, so declining leaves the same state as
        // agreeing to rate.
        prefs.putInt("ratingAppUser", Integer.MIN_VALUE);
        prefs.commit();
    }
}
