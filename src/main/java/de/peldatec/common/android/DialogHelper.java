/*
 * Builds platform AlertDialogs from a title and a message and shows them with a single OK button,
 * and adjusts the title view of custom title bars. createDialog only builds the dialog; showDialog
 * adds the positive button and shows it, and the message, error and untitled variants all go
 * through showDialog. showInfoDialog follows the same steps but puts the text in its own view so
 * links work. showErrorDialog needs the activity to be an ActivityExt, because it casts it to look
 * up the error title.
 */
package de.peldatec.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the dialogs of an application and arranges its title and button bars.
 */
public final class DialogHelper {

    /**
     * Creates a dialog with a title and a message, without buttons and without showing it
     *
     * @param   activity    activity the dialog belongs to
     * @param   title       dialog title
     * @param   message     message to show
     * @return  the created dialog
     */
    public static AlertDialog createDialog(final Activity activity, final String title, final String message) {
        // create() does not show the dialog, so callers can still add buttons or a custom view
        // before calling show().
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).create();
    }

    /**
     * Shows a dialog with a title, a message and an OK button
     */
    public static void showDialog(final Activity activity, final String title, final String message) {
        final AlertDialog dialog = createDialog(activity, title, message);

        // The button label comes from the platform's android.R.string.ok, so the system localizes
        // it.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DismissOnClickListener());
        dialog.show();
    }

    /**
     * Shows a message with a title, e.g. a hint or an error
     */
    public static void showMessageDialog(final Activity activity, final String title, final String message) {
        showDialog(activity, title, message);
    }

    /**
     * Shows a message without a title
     */
    public static void showMessage(final Activity activity, final String message) {
        showDialog(activity, null, message);
    }

    /**
     * Shows an error message, titled with the string resource "title_error"
     */
    public static void showErrorDialog(final Activity activity, final String message) {
        // The cast throws ClassCastException if the activity is not an ActivityExt.
        showDialog(activity, ((ActivityExt) activity).getResourceString("title_error"), message);
    }

    /**
     * Shows an informational text whose links can be followed
     */
    public static void showInfoDialog(final Activity activity, final String title, final String message) {
        // A separate TextView is used instead of setMessage so that Linkify can turn web addresses
        // and email addresses into clickable spans.
        final TextView messageView = new TextView(activity);

        messageView.setText(message);
        // The padding is in raw pixels, 8 on every side.
        messageView.setPadding(8, 8, 8, 8);
        Linkify.addLinks(messageView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        // Without a movement method the link spans are drawn but do not react to taps.
        messageView.setMovementMethod(new SafeLinkMovementMethod());

        // The message is null here because the text is shown by the view set below.
        final AlertDialog dialog = createDialog(activity, title, null);

        dialog.setView(messageView);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(android.R.string.ok), new DismissOnClickListener());
        dialog.show();
    }

    /**
     * Shows the activity's title in the title view of a bar, for windows without a title bar
     *
     * @param   activity    activity holding the views
     * @param   barId       id of the bar, the bar may be missing
     * @param   titleId     id of the title view, the view may be missing
     */
    public static void setTitleBar(final Activity activity, final int barId, final int titleId) {
        final View title = activity.findViewById(titleId);

        // instanceof is false for null, so a missing title view is skipped just like a missing
        // bar.
        if (activity.findViewById(barId) != null && title instanceof TextView) {
            ((TextView) title).setText(activity.getTitle());
        }
    }

    /**
     * Arranges the title view after the bar has been shown or hidden: the title stays visible in any case
     *
     * @param   activity    activity holding the views
     * @param   barId       id of the bar
     * @param   titleId     id of the title view, the view may be missing
     */
    public static void arrangeViews(final Activity activity, final int barId, final int titleId) {
        final View title = activity.findViewById(titleId);

        // Only the visibility changes here; setTitleBar sets the text.
        if (activity.findViewById(barId) != null && title != null) {
            title.setVisibility(View.VISIBLE);
        }
    }
}
