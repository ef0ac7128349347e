/*
 * Callback that stores the percent value it receives in its ParseEntry, marks its PdfPage pending
 * and fires a change on that page with the entry. Each instance links one progress entry to one
 * page, and every call overwrites the stored percent.
 */
package de.peldatec.pdfviewer.pdf;

import de.peldatec.common.util.Callback;

/**
 * Forwards the progress of parsing or interpreting a page's content, in percent, to the page's
 * listeners.
 * 
 * @depend - - - ParseEntry
 * @depend - - - PdfPage
 */
final class ProgressForwarder implements Callback {

  /**
   * the page to update
   */
  private PdfPage page;
  /**
   * the progress entry receiving the new percentage
   */
  private ParseEntry progress;

  ProgressForwarder( PdfPage page, ParseEntry progress ) {
    this.page = page;
    this.progress = progress;
  }

  /**
   * data must be an Integer. Other types throw ClassCastException and null throws
   * NullPointerException.
   */
  public final void onChange( Object data ) {
    this.progress.percent = ( (Integer) data ).intValue();
    // The page is marked pending before listeners are notified, so they already see the pending
    // state.
    this.page.setPending( true );
    this.page.fireChange( this.progress );
  }
}
