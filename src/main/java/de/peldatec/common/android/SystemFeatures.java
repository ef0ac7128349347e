/*
 * Wraps PackageManager.hasSystemFeature so that callers always get a plain boolean, even if the
 * query fails.
 */
package de.peldatec.common.android;

import android.content.Context;

/**
 * Queries the features of the device we run on.
 */
public final class SystemFeatures {

    /**
     * Checks if the device has a given system feature
     *
     * @param   context context to get the package manager from
     * @param   feature name of the feature, e.g. PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH
     * @return  true if the feature is available, false if not or if this cannot be determined
     */
    public static boolean hasFeature(final Context context, final String feature) {
        try {
            return context.getPackageManager().hasSystemFeature(feature);
        } catch (Exception e) {
            return false;
        }
    }
}
