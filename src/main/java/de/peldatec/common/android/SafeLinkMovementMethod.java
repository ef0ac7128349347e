/*
 * Wraps the touch and key handling of LinkMovementMethod so that any Exception thrown by the base
 * implementation is swallowed. In that case the event is reported as not handled.
 */
package de.peldatec.common.android;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Overwrites methods of the LinkMovementMethod so as to prevent exceptions to show up
 */
final class SafeLinkMovementMethod extends LinkMovementMethod {

    @Override
    public final boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        // Stays false when the super call throws, so the widget treats the touch as not consumed.
        boolean result = false;

        try {
            result = super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public final boolean onKeyDown(final TextView widget, final Spannable buffer, final int keyCode, final KeyEvent event) {
        // Follows the same pattern for keys: a failure yields false, the same as a key the base
        // method does not handle.
        boolean result = false;

        try {
            result = super.onKeyDown(widget, buffer, keyCode, event);
        } catch (Exception e) {
        }

        return result;
    }
}
