/*
 * Base activity for the viewer screens: it tells whether the device should be treated as
 * single-touch and shows an about dialog whose message template gets version, trial and ad text
 * filled in.
 */
package de.peldatec.pdfviewer.android;

import android.content.pm.PackageManager;
import android.os.Build;

import de.peldatec.common.android.ActivityExt;
import de.peldatec.common.android.DialogHelper;
import de.peldatec.common.android.SystemFeatures;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Base activity for the pdf viewer.
 */
public class BaseActivity extends ActivityExt {

	protected boolean adSupported = true;
	/**
	 * Fixed at null, so the trial part of the about text is always empty.
	 */
	protected static final Calendar trialDate = null;

	/**
	 * Does this device support multi-touch ?
	 */
	protected final boolean isMultiTouchDevice() {
		return SystemFeatures.hasFeature(this, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) || SystemFeatures.hasFeature(this, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
	}

	/**
	 * Does this device use a single-touch interface only ?
	 */
	protected final boolean isSingleTouchDevice() {
		// Build.VERSION.SDK is a string, parsed here; API levels below 11 count as single-touch
		// whatever the hardware, e.g. "10" gives true.
		return (Integer.valueOf(Build.VERSION.SDK) < 11) || !isMultiTouchDevice();
	}

	/**
	 * Shows the about dialog
	 */
	@Override
	public final void showAboutDialog() {
		String version = "";

		try {
			// On any lookup failure the version stays empty and the dialog still shows.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			// not interested in this exception
		}

		final String trialInfo = trialDate == null ? "" : getResourceString("msg_trialVersion") + " " + DateFormat.getDateInstance().format(trialDate.getTime()) + ".\n";
		final String adInfo = adSupported ? getResourceString("msg_adSupported").replaceFirst("#URL_FULL_VERSION#", getMarketUrl()) : "";

		DialogHelper.showInfoDialog(
				this,
				getResourceString("title_about"),
				getResourceString("msg_about").replaceFirst("#VERSION#", version).replaceFirst("#TRIALVERSION#", trialInfo).replaceFirst("#ADSUPPORTED#", adInfo));
	}
}
