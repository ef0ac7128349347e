package de.peldatec.pdfviewer.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Takes a bitmap to create a Drawable
 * 
 * 
 */
final class BitmapPageDrawable extends Drawable {

	private final Paint paint = new Paint();
	private final Bitmap bitmap;
	private final Rect bounds;

	/**
	 * New drawable for a Bitmap
	 * 
	 * @param bitmap
	 * @param bounds
	 *            bounding rectangle for the bitmap page in the document
	 */
	public BitmapPageDrawable(final Bitmap bitmap, final Rect bounds) {
		this.bitmap = bitmap;
		this.bounds = bounds;        
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
	}

	/**
	 * @return width of the bounding rectangle
	 */
	public int getIntrinsicWidth() {
		// The intrinsic size comes from bounds, not from the bitmap's own size.
		return bounds.width();
	}

	/**
	 * @return height of the bounding rectangle
	 */
	public int getIntrinsicHeight() {
		return bounds.height();
	}

	/**
	 * @param canvas target canvas for drawing
	 */
	@Override
	public void draw(final Canvas canvas) {
		// The same rectangle is used as source and destination. Only the part of the bitmap inside
		// bounds is drawn, at the same place and without scaling.
		canvas.drawBitmap(this.bitmap, this.bounds, this.bounds, this.paint);
	}

	@Override
	public void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}

	/**
	 * @return always PixelFormat.OPAQUE
	 */
	@Override
	public int getOpacity() {
		// Reported as opaque even when setAlpha lowers the paint's alpha.
		return PixelFormat.OPAQUE;
	}
}
