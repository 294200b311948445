/*
 * Shows one-button alert dialogs whose button label is the ul_btn_confirm string, posting the work
 * to the activity's UI thread so callers on network threads can use them.
 */
package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.idcheck.util.ResourceUtil;

public class DialogUtil {
    /**
     * Passes a null dismiss listener, so closing this dialog triggers nothing further.
     */
    public static void showDialog(Activity activity, String title, String msg) {
        showDialog(activity, title, msg, null);
    }

    /** Safe from any thread: a one-button dialog shown on the UI thread. */
    public static void showDialog(final Activity activity, final String title, final String msg,
            final DialogInterface.OnDismissListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button's null click listener means a press only dismisses, which in turn
                // fires the dismiss listener.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(activity.getString(
                                ResourceUtil.getStringId(activity, "ul_btn_confirm")), null)
                        .setOnDismissListener(listener)
                        .show();
            }
        });
    }
}
