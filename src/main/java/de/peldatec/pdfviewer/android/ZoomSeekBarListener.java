package de.peldatec.pdfviewer.android;

import android.widget.SeekBar;

final class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {

	private PDFViewer viewer;

	/**
	 * Create a new ZoomSeekBarListener
	 * 
	 * @param viewer	document viewer instance
	 */
	ZoomSeekBarListener(PDFViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * @see SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean);
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made by code are ignored, so only drags by the user rescale the page.
		if (fromUser) {
			// Other page views are not rescaled, but the controls are still refreshed.
			if (this.viewer.pageView instanceof PDFPageImageView) {
				final PDFPageImageView piv = (PDFPageImageView) this.viewer.pageView;
				// For example, minScale 0.5 and progress 40 give 0.5 + 2.5 / 100 * 40 = 1.5.
				final float minScale = piv.getMinScale();
				
				// map the progress from 0 to 100 onto the range from the minimum scale to 3.0
				piv.setScale(minScale + (3f - minScale) / 100f * progress);
			}
			this.viewer.refreshControls();
		}
	}

	/**
	 * @see SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar);
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
		// ignore this
	}

	/**
	 * @see SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar);
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		// ignore this
	}
}
