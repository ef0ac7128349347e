package de.peldatec.pdfviewer.android;

import android.widget.TabHost;

final class TabChangeListener implements TabHost.OnTabChangeListener {

	private PDFFilePicker picker;
	private FilePickerTabFactory tabFactory;

	/**
	 * Create a new TabChangeListener
	 * 
	 * @param picker instance of the PdfFilePicker handling this action
	 * @param tabFactory factory to create the view for the tab
	 */
	TabChangeListener(PDFFilePicker picker, FilePickerTabFactory tabFactory) {
		this.picker = picker;
		this.tabFactory = tabFactory;
	}

	/**
	 * @see android.widget.TabHost.OnTabChangeListener#onTabChanged(String tag)
	 */
	public void onTabChanged(final String tag) {
		// Going through the factory means a tab that is already current is not refreshed again,
		// and fileSearch follows the selected tab.
		this.tabFactory.selectTab(tag);
	}
}
