/*
 * Handles the "later" answer to a rating prompt by resetting the launch counter stored as
 * "ratingAppUser" to 0 in the ActivityExt's shared preferences.
 */
package de.peldatec.common.android;

import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Does not rate this app now; instead we ask again after some more launches
 */
final class RatingLaterListener implements DialogInterface.OnClickListener {

    private ActivityExt activity;

    RatingLaterListener(ActivityExt context) {
        this.activity = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // start counting the launches again
        final SharedPreferences.Editor prefs = this.activity.getSharedPrefs().edit();

        prefs.putInt("ratingAppUser", 0);
        // commit writes at once and returns whether it succeeded; that result is ignored here.
        prefs.commit();
    }
}
