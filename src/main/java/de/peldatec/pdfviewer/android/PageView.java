package de.peldatec.pdfviewer.android;

import android.view.MotionEvent;

import de.peldatec.pdfviewer.pdf.PageResult;

/**
 * Interface for view classes implementing how a page is actually rendered
 * 
 * 
 */
public interface PageView {

	/**
	 * Set the document to show
	 * 
	 * @param page
	 *            page data to render
	 */
	public void setDocument(PageResult page);

	/**
	 * Check if the view has a page it can scroll
	 * 
	 * @return true if the view can scroll, else false
	 */
	public boolean canScroll();

	/**
	 * Position the rendered document
	 * 
	 * @param x
	 *            horizontal translation in pixels
	 * @param y
	 *            vertical translation in pixels
	 * @return true if the document was moved, else false
	 */
	public boolean setTranslation(double x, double y);

	/**
	 * Handles the fling gesture
	 * 
	 * @param e1
	 *            MotionEvent
	 * @param e2
	 *            MotionEvent
	 * @param velocityX
	 *            velocity of this fling measured in pixels per second along the
	 *            x axis.
	 * @param velocityY
	 *            velocity of this fling measured in pixels per second along the
	 *            y axis
	 * @return true if the event is consumed, else false
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY);

	/**
	 * Translate the rendered document by the given offset
	 * 
	 * @param translateX
	 *            horizontal offset in pixels
	 * @param translateY
	 *            vertical offset in pixels
	 * @return true if the document was moved, else false
	 */
	public boolean translateBy(double translateX, double translateY);

	/**
	 * Check if a document is compatible with this page view
	 * 
	 * @param page
	 *            page data
	 * @return true if the page data is compatible with this page view type,
	 *         else false
	 */
	public boolean isDocumentCompatible(PageResult page);

	/**
	 * Get the scale of the document
	 * 
	 * @return zoom level
	 */
	public float getScale();

	/**
	 * Get the page view's height in pixels
	 * 
	 * @return height in pixels
	 */
	public int getHeight();

	/**
	 * Check if the view is at the top of the document
	 * 
	 * @return true if the visible part of the document is at the top of the
	 *         document, else false
	 */
	public boolean isAtTop();

	/**
	 * Check if the view is at the bottom of the document
	 * 
	 * @return true if the visible part of the document is at the bottom of the
	 *         document, else false
	 */
	public boolean isAtBottom();

	/**
	 * Check if it is possible to zoom in
	 * 
	 * @return true if zooming in is possible, else false
	 */
	public boolean canZoomIn();

	/**
	 * Check if it is possible to zoom out
	 * 
	 * @return true if zooming out is possible, else false
	 */
	public boolean canZoomOut();

	/**
	 * Get the current position of the document
	 * 
	 * @return float array with the current translation
	 */
	public float[] getTranslation();

	/**
	 * Zoom in
	 * 
	 * @return true if the zoom was changed, else false
	 */
	public boolean zoomIn();

	/**
	 * Zoom out
	 * 
	 * @return true if the zoom was changed, else false
	 */
	public boolean zoomOut();
}
