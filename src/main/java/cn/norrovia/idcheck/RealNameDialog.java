/*
 * Builds a stock AlertDialog on the given activity, taking its title and button labels from
 * IdentityCheck's static fields and its text from a resource looked up by name. The positive
 * button has no listener, so it only dismisses. The negative button quits the app first. Every
 * path ends in onDismiss, so the listener's onClosed runs once per close.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import cn.norrovia.idcheck.util.ResourceUtil;

/**
 * The real-name notice for an unverified player: confirm closes it, exit quits the app, and
 * closing it either way tells the listener.
 */
public class RealNameDialog {
    private final Activity activity;
    private final DialogListener listener;

    public interface DialogListener {
        void onClosed();
    }

    public RealNameDialog(Activity activity, DialogListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Builds and shows the dialog directly rather than posting it, so the caller must already be
     * on the UI thread.
     */
    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(IdentityCheck.dialogTitle)
                .setMessage(activity.getString(
                        ResourceUtil.getStringId(activity, "ul_identity_check_real_name_notice")))
                .setPositiveButton(IdentityCheck.confirmLabel, null)
                .setNegativeButton(IdentityCheck.exitLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IdentityCheckHelper.exitApp();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onClosed();
                    }
                })
                .show();
    }
}
