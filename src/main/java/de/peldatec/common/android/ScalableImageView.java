package de.peldatec.common.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.ImageView;

import java.lang.reflect.Method;

/**
 * <p>
 * This class extends an <code>ImageView</code> to support pinch to zoom,
 * zoom and pan.
 * </p>
 */
public class ScalableImageView extends ImageView {

    /**
     * holds the current scale factor
     */
    private float scale = 1f;
    /**
     * transformation matrix for the image
     */
    protected Matrix matrix = new Matrix();
    /**
     * tracks touch related events
     */
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    /**
     * last known touch point, used for panning
     */
    private final PointF lastTouch = new PointF();
    /**
     * set if two fingers are detected on the screen
     */
    private boolean isPinching = false;
    /**
     * last known distance between two fingers used for pinching
     */
    private float lastPinchDistance = 0f;

    /**
     * Create a new <code>ScalableImageView</code>
     *
     * @param context   the <code>Context</code> within which this image is to be created
     */
    public ScalableImageView(final Context context) {
        super(context);

        // MATRIX scale type is required so that the matrix passed to setImageMatrix is used as-is;
        // other scale types make the view compute its own matrix.
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(this.matrix);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // A clickable view makes super.onTouchEvent report ACTION_DOWN as consumed, so the view
        // keeps receiving the MOVE events needed for panning and pinching.
        setClickable(true);
    }

    /**
     * Space is left to the activity's key handling, so that it does not click the focused view.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return keyCode != KeyEvent.KEYCODE_SPACE && super.onKeyDown(keyCode, event);
    }

    /**
     * Zoom into the image
     * @return  returns true if the image was zoomed
     */
    public boolean zoomIn() {
        boolean result = false;

        // The upper limit is 3.0. Each step multiplies by 1.15 and is clamped, e.g. 2.8 becomes
        // 3.0 rather than 3.22.
        if (this.scale < 3.0f) {
            this.setScale(Math.min(3.0f, this.scale * 1.15f));
            result = true;
        }

        return result;
    }

    /**
     * Zoom out from the image
     * @return  returns true if the image was zoomed
     */
    public boolean zoomOut() {
        boolean result = false;

        // The lower limit is the fit-to-view scale; getMinScale needs a drawable to be set, e.g.
        // 0.5 / 1.15 ≈ 0.43 is raised back to 0.5.
        if (this.scale > this.getMinScale()) {
            this.setScale(Math.max(this.getMinScale(), this.scale / 1.15f));
            result = true;
        }

        return result;
    }

    /**
     * Get the current scale factor
     * @return  current scale factor
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Set a new scale factor
     * @param newScale   new scale factor
     */
    public final void setScale(final float newScale) {
        // The scale is absolute, not relative: MSCALE_X and MSCALE_Y are replaced rather than
        // multiplied.
        final float oldScale = this.scale;
        this.scale = newScale;
        final float[] m = new float[9];

        this.matrix.getValues(m);
        m[Matrix.MSCALE_X] = m[Matrix.MSCALE_Y] = this.scale;
        // The translation grows with the scale, e.g. X of -100 at scale 1 becomes -200 at scale 2,
        // so the same image area stays in view.
        m[Matrix.MTRANS_X] *= this.scale / oldScale;
        m[Matrix.MTRANS_Y] *= this.scale / oldScale;
        this.matrix.setValues(m);

        try {
            // Constraining runs on every call, but the matrix is pushed to the view only when the
            // scale changed. Without a drawable, the exception is swallowed and the field still
            // holds the new scale.
            this.constrainMatrix();
            if (this.scale != oldScale) {
                this.applyMatrix();
            }
        } catch (Exception e) {
            // ignored, e.g. if no image is set
        }
    }

    /**
     * Return the scale factor that fits the image width to the ImageView width
     * @return  scale factor to fit the image width
     */
    public final float getFitWidthScale() {
        // Pixels of view width per image pixel, e.g. a 480 px view and a 960 px image give 0.5.
        // This requires a drawable.
        return this.getWidth() * 1.f / this.getDrawable().getIntrinsicWidth();
    }

    /**
     * Return the scale factor that fits the image to the size of the image view, regardless if we need to zoom or out
     * @return  scale factor to fit the image to the image view size
     */
    public final float getMinScale() {
        // The smaller of the width and height ratios makes the whole image fit, e.g. a 480x800
        // view and a 960x800 image give min(0.5, 1.0) = 0.5.
        return Math.min(this.getFitWidthScale(), this.getHeight() * 1.f / this.getDrawable().getIntrinsicHeight());
    }

    /**
     * Determine the current translation.
     * @return  array containing the translation in X and Y direction
     */
    public final float[] getTranslation() {
        final float[] m = new float[9];

        this.matrix.getValues(m);

        return new float[]{m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]};
    }

    /**
     * Set a translation of the image.
     * @param x     translation in X direction
     * @param y     translation in Y direction
     * @return      returns true if the new translation caused a change of the previous translation
     */
    public final boolean setTranslation(final double x, final double y) {
        // Copy of the matrix before the change, compared afterwards to report whether the
        // constraints left any movement.
        final Matrix lastMatrix = new Matrix(this.matrix);
        final float[] m = new float[9];

        this.matrix.getValues(m);

        m[Matrix.MTRANS_X] = (float) x;
        m[Matrix.MTRANS_Y] = (float) y;

        this.matrix.setValues(m);
        this.constrainMatrix();
        this.applyMatrix();

        // determine if the translation really changed the previous translation
        return !lastMatrix.equals(this.matrix);
    }

    /**
     * Translate the image by a specific amount
     * @param translateX    amount to translate the image in X direction
     * @param translateY    amount to translate the image in Y direction
     * @return              returns true if the new translation caused a change of the previous translation
     */
    public final boolean translateBy(final double translateX, final double translateY) {
        // has the image really changed its translation
        final Matrix lastMatrix = new Matrix(this.matrix);

        // postTranslate adds the delta in view pixels after scaling, so a finger move of 10 px
        // shifts the image by 10 px at any zoom.
        this.matrix.postTranslate((float) translateX, (float) translateY);
        this.constrainMatrix();
        this.applyMatrix();

        // determine if the translation really changed the previous translation
        return !lastMatrix.equals(this.matrix);
    }

    /**
     * Set a changed transformation matrix to the image view.
     */
    private void applyMatrix() {
        setImageMatrix(this.matrix);
        // postInvalidate also works when called from a thread other than the UI thread.
        this.postInvalidate();
    }

    /**
     * Constrain the translation of the transformation matrix so that the image
     * does not leave blank space inside the view where it could be avoided and
     * gets centered where it is smaller than the view.
     */
    private void constrainMatrix() {
        // Allowed X range is [view width - scaled width, 0] when the image is wider than the view;
        // otherwise X is centered. E.g. a 480 px view with a 600 px image gives [-120, 0], and
        // with a 400 px image gives X = 40. Y works the same way.
        float[] m = new float[9];

        this.matrix.getValues(m);

        // Cannot extend over the left border.
        m[Matrix.MTRANS_X] = Math.max(-(int) (this.getDrawable().getIntrinsicWidth() * this.scale - this.getWidth()), m[Matrix.MTRANS_X]);
        // Cannot extend over the top border.
        m[Matrix.MTRANS_Y] = Math.max(-(int) (this.getDrawable().getIntrinsicHeight() * this.scale - this.getHeight()), m[Matrix.MTRANS_Y]);
        // Center the image horizontally if its width fits in the view boundaries
        if (this.getWidth() > this.getDrawable().getIntrinsicWidth() * this.scale) {
            // The scaled size is truncated to int before halving.
            m[Matrix.MTRANS_X] = (this.getWidth() - (int) (this.getDrawable().getIntrinsicWidth() * this.scale)) / 2;
        } else {
            // Cannot extend over the right border.
            m[Matrix.MTRANS_X] = Math.min(0, m[Matrix.MTRANS_X]);
        }
        // Center the image vertically if its height fits in the view boundaries
        if (this.getHeight() > this.getDrawable().getIntrinsicHeight() * this.scale) {
            m[Matrix.MTRANS_Y] = (this.getHeight() - (int) (this.getDrawable().getIntrinsicHeight() * this.scale)) / 2;
        } else {
            // Cannot extend over the bottom border.
            m[Matrix.MTRANS_Y] = Math.min(0, m[Matrix.MTRANS_Y]);
        }
        this.matrix.setValues(m);
    }

    /**
     * Determine if we are at the top of the image
     * @return  returns true if we are at the top of the image
     */
    public final boolean isAtTop() {
        float[] m = new float[9];

        this.matrix.getValues(m);

        // True for any Y of 0 or more, so an image centered because it is shorter than the view
        // counts as being at the top.
        return m[Matrix.MTRANS_Y] >= 0;
    }

    /**
     * Determine if we are at the bottom of the image
     * @return  returns true if we are at the bottom of the image
     */
    public final boolean isAtBottom() {
        boolean result = false;

        // Without a drawable this reports false.
        if (this.getDrawable() != null) {
            float[] m = new float[9];

            this.matrix.getValues(m);
            // At the bottom once Y has reached the lowest value that constrainMatrix allows, e.g.
            // -(1200 - 800) = -400.
            result = m[Matrix.MTRANS_Y] <= -(int) (this.getDrawable().getIntrinsicHeight() * this.scale - this.getHeight());
        }

        return result;
    }

    /**
     * Get the distance between the first two pointers of this MotionEvent.
     * The pointer coordinates are read via Reflection.
     *
     * @param ev    event containing the pointers
     * @return      distance between the two pointers in pixels, 0 if it could not be determined
     */
    private static float getPointerDistance(final MotionEvent ev) {
        float result = 0f;

        try {
            // The indexed getX/getY accessors are looked up by reflection. Any failure, such as a
            // missing method or fewer than two pointers, leaves the result at 0.
            final Method getXMethod = ev.getClass().getMethod("getX", new Class[]{int.class});
            final Method getYMethod = ev.getClass().getMethod("getY", new Class[]{int.class});
            final float x0 = (Float) getXMethod.invoke(ev, new Object[]{0});
            final float y0 = (Float) getYMethod.invoke(ev, new Object[]{0});
            final float x1 = (Float) getXMethod.invoke(ev, new Object[]{1});
            final float y1 = (Float) getYMethod.invoke(ev, new Object[]{1});

            // Euclidean distance, e.g. pointers at (0,0) and (30,40) give 50.
            result = (float) Math.sqrt((x1 - x0) * (x1 - x0) +
                    (y1 - y0) * (y1 - y0));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Process trackball movements
     * @param ev    information about the event that occurred
     * @return      returns true if the event is consumed
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent ev) {
        // Trackball events are treated exactly like touch events.
        return this.onTouchEvent(ev);
    }

    /**
     * Process a touch event made by the user onto the view
     * @param ev    information about the event that occurred
     * @return      returns true if the motion was done by the user and processed in that case
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean result = true;

        // Without a drawable, every event goes straight to the default ImageView handling.
        if (this.getDrawable() != null) {
            this.velocityTracker.addMovement(ev);
            // ACTION_MASK strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for
            // any finger.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    isPinching = true;
                    // The distance when the second finger lands is the baseline for the first
                    // pinch step.
                    this.lastPinchDistance = getPointerDistance(ev);
                    break;
                }
                // Falls through to ACTION_UP: lifting any finger ends the pinch.
                case MotionEvent.ACTION_POINTER_UP: {
                    // Panning goes on from a finger that stays; it is pointer 0 of the next events.
                    final int index = ev.getActionIndex() == 0 ? 1 : 0;

                    this.lastTouch.set(ev.getX(index), ev.getY(index));
                }
                case MotionEvent.ACTION_UP: {
                    this.isPinching = false;
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    this.lastTouch.x = ev.getX();
                    this.lastTouch.y = ev.getY();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (isPinching) {
                        final float newDist = getPointerDistance(ev);

                        // pinch was started
                        if (newDist > 10f && lastPinchDistance > 10f) {
                            // Scale follows the change in finger distance, e.g. 1.0 * 200 / 100 =
                            // 2.0. Distances of 10 px or less, including the 0 from a failed read,
                            // are skipped to avoid huge jumps.
                            final float newScale = this.scale * newDist / this.lastPinchDistance;

                            // limit image size to 300% max
                            this.setScale(Math.min(3.0f, Math.max(this.getMinScale(), newScale)));
                        }
                        // The baseline moves with every event, so each step scales relative to the
                        // previous one.
                        this.lastPinchDistance = newDist;
                        // Pinch moves are consumed here and never reach the default handling.
                        return result;
                    } else // pan
                    if (this.scale > this.getMinScale()) {
                        final float dx = ev.getX() - this.lastTouch.x;
                        final float dy = ev.getY() - this.lastTouch.y;

                        // The reference point is updated before translating, so the next delta is
                        // measured from this event.
                        this.lastTouch.x = ev.getX();
                        this.lastTouch.y = ev.getY();
                        this.translateBy(dx, dy);
                        return result;
                    }
                    break;
                }
                default: {
                }
            }
        }

        // Perform any other handling
        result = super.onTouchEvent(ev);

        return result;
    }
}
