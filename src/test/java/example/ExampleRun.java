/*
 * Drives the example Activity under Robolectric as a player would. It waits for the real-name
 * notice and confirms it, then fills the input fields from the name and id system properties. It
 * then taps submit and waits for the answer, printing every dialog and toast on the way. poll is
 * the single step that runs the main looper and prints what is new; waitFor repeats it until its
 * condition holds or 20 s pass.
 */
package example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norrovia.idcheck.IdentityCheck;
import cn.norrovia.idcheck.R;

/**
 * Runs the example against stubs/IdCheckServer.java and plays the player's part:
 * mvn -q test -Dtest=ExampleRun -Dname=张三 -Did=110101199003070011
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * How many of the shown dialogs and toasts poll has already printed, so each one is printed
     * once.
     */
    private int dialogsShown;
    private int toastsShown;
    /**
     * Set by onAge or onMessage, the listener's two signs that the check has answered.
     */
    private boolean answered;

    @Test
    public void run() {
        // The listener is added before the Activity is built because setup() runs onCreate, which
        // calls init.
        IdentityCheck.getInstance().addListener(new IdentityCheck.CheckListener() {
            public void onAge(int age) { answered = true; }
            public void onClosed() { }
            public void onMessage(String msg) { answered = true; }
            public void onHoliday(boolean quitApp) { }
        });
        ExampleGameActivity activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();

        waitFor("the real-name notice", () -> ShadowDialog.getLatestDialog() != null);
        System.out.println("player: confirms the notice");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the input dialog", () -> activity.findViewById(R.id.ul_et_identity_name) != null);
        // Unset properties give empty strings, which end in the library's empty-input toast rather
        // than a request.
        String name = System.getProperty("name", "");
        String id = System.getProperty("id", "");
        System.out.println("player: types " + name + " / " + id + " and taps submit");
        ((EditText) activity.findViewById(R.id.ul_et_identity_name)).setText(name);
        ((EditText) activity.findViewById(R.id.ul_et_identity_number)).setText(id);
        // Counting toasts now keeps an earlier toast from passing as the answer in the wait below.
        int toastsBefore = ShadowToast.shownToastCount();
        activity.findViewById(R.id.ul_btn_identity_check_submit).performClick();

        waitFor("the check's answer", () -> answered || ShadowToast.shownToastCount() > toastsBefore);
        // After the answer, polling for one more second prints the dialogs and toasts that follow
        // it.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            poll();
        }
    }

    /** Runs the main looper and prints each new dialog and toast. */
    private void poll() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsShown < dialogs.size(); dialogsShown++) {
            ShadowAlertDialog dialog = shadowOf((AlertDialog) dialogs.get(dialogsShown));
            System.out.println("dialog: " + dialog.getTitle() + " | " + dialog.getMessage());
        }
        // Only the latest toast's text is printed, so if several toasts come between two polls
        // only the last appears, though the count still catches up.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        try {
            // The 10 ms pause lets work on other threads move on between looper runs and keeps the
            // wait loops from spinning.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
            poll();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("no " + what + " within 20 s: is stubs/IdCheckServer.java running?");
    }
}
