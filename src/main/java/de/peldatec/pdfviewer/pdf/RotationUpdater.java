package de.peldatec.pdfviewer.pdf;

import de.peldatec.common.util.Callback;

/**
 * Updates a setting of a PDF page when a new value has been set.
 */
final class RotationUpdater implements Callback {

  /**
   * the page to update
   */
  private PdfPage page;
  /**
   * the settings entry receiving the new value
   */
  private ParseEntry settings;

  RotationUpdater( PdfPage page, ParseEntry settings ) {
    this.page = page;
    this.settings = settings;
  }

  /**
   * data must be an Integer. Other types throw ClassCastException and null throws
   * NullPointerException.
   */
  public final void onChange( Object data ) {
    this.settings.index = ( (Integer) data ).intValue();
    // The page is marked pending before listeners are notified, so they already see the pending
    // state.
    this.page.setPending( true );
    this.page.fireChange( this.settings );
  }
}
