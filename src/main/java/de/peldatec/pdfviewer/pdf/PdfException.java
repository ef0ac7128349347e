/*
 * A checked exception, with or without a message, for PDF errors that processing cannot recover
 * from.
 */
package de.peldatec.pdfviewer.pdf;

/**
 <p>Exception thrown when a non-recoverable error in the PDF file occurs.</p>
 */
public final class PdfException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     <p>Create a new PdfException.</p>
     */
    public PdfException() {
    }

    /**
     <p>Create a new PdfException with the given message.</p>

     @param message   exception message
     */
    public PdfException(final String message) {
        super(message);
    }

}
