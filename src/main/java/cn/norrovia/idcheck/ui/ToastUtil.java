/*
 * Lets network callbacks and other background threads show a toast by posting it to the activity's
 * UI thread.
 */
package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtil {
    /** Safe from any thread: the toast is shown on the UI thread. */
    public static void show(final Activity activity, final String msg, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, duration).show();
            }
        });
    }
}
