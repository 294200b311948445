/*
 * Drives the library from init as a returning or new player, covering the input dialog, age
 * notices, minors' play windows and the online report. Each test either stores an identity or
 * calls verifyIdentity, then waits on the events list, the latest dialog's text or the next logged
 * request. Ages are reckoned against the server time set in CheckTestBase or startMinor, so the
 * fixed adult number reports onAge:36.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.norrovia.idcheck.util.PrefsStore;

/** Jobs 4, 6, 7 and 8: the input dialog, a returning player, minors' play time, reportOnline. */
public class PlayerTest extends CheckTestBase {
    /**
     * Its age against the default server time is 36, which is why tests wait for onAge:36.
     */
    private final String adult = idNumber("19900101");

    @Test
    public void returningAdultIsLetInAndReported() throws Exception {
        store("张三", adult);
        init(config());
        waitFor(() -> events.contains("onAge:36"));
        // A returning adult who is let in triggers a /postdata report with bt 1, while
        // reportOnline sends bt 0.
        assertEquals("1", request("/postdata").getString("bt"));
        // A verified adult passes straight through without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forceShowCheckDialogOpensTheInputDialogWithTheStoredIdentity() throws Exception {
        store("张三", adult);
        DialogConfig config = config();
        config.setForceShowCheckDialog(true);
        init(config);
        // Waits for the layout's name field to appear, because the dialog's view is added to the
        // activity only when it first shows.
        waitFor(() -> activity.findViewById(R.id.ul_et_identity_name) != null);
        View dialog = inputDialog();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("张三", ((EditText) dialog.findViewById(R.id.ul_et_identity_name)).getText().toString());
        assertEquals(adult, ((EditText) dialog.findViewById(R.id.ul_et_identity_number)).getText().toString());
        // Opening the dialog fires no listener callback; the player is not let in until they
        // submit.
        assertTrue(events.isEmpty());
    }

    @Test
    public void returningPlayerBelowTheAgeLevelGetsTheAgeNotice() {
        store("张三", idNumber("20140601"));
        DialogConfig config = config();
        config.setAgeLevel(16);
        init(config);
        // The stored player is 12 against the default server time, below the age level of 16, so
        // init shows the age notice with 16 filled in and fires no onAge.
        String notice = text("ul_identity_check_notice_title") + "|"
                + String.format(text("ul_identity_check_game_age_level_notice"), 16);
        waitFor(() -> dialogText().equals(notice));
        assertTrue(events.isEmpty());
    }

    @Test
    public void storedIdentityWithABadNumberIsCleared() {
        // Swaps the last digit for a different one, so the check digit no longer matches the first
        // 17.
        String wrongCheckDigit = adult.substring(0, 17) + (adult.endsWith("1") ? "2" : "1");
        store("张三", wrongCheckDigit);
        init(config());
        // init rejects the stored number and removes both keys instead of treating the player as
        // verified.
        assertFalse(IdentityCheck.getInstance().isVerified(activity));
        assertNull(PrefsStore.getInstance().getString(activity, "identityInfo", "identityNumber", null));
        assertNull(PrefsStore.getInstance().getString(activity, "identityInfo", "name", null));
    }

    /**
     * Sets the server time and holiday flag before init reads them, stores a minor, then waits for
     * the first event, which is onAge.
     */
    private void startMinor(DialogConfig config, String time, int holiday, String birthDate) {
        serverTime(time, holiday);
        store("小明", idNumber(birthDate));
        init(config);
        waitFor(() -> !events.isEmpty());
    }

    /**
     * The remaining-time notice in dialogText's format, with the minutes filled in.
     */
    private static String remaining(int minutes) {
        return text("ul_identity_check_notice_title") + "|"
                + String.format(text("ul_identity_check_anti_addiction_remain_game_time_notice"), minutes);
    }

    @Test
    public void minorPlaysOnAHolidayUntilNine() {
        DialogConfig config = config();
        config.setShowChargeNotice(true);
        startMinor(config, "2026-12-19T20:30:00", 1, "20180101");
        // At 20:30 on a holiday, 30 minutes remain; with showChargeNotice the spending notice
        // follows two newlines.
        String notice = remaining(30) + "\n\n"
                + text("ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice");
        waitFor(() -> dialogText().equals(notice));

        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // idleFor advances the looper clock, so 25 minutes on reaches the 5-minute warning and 5
        // more reach the end-of-play notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(25));
        assertEquals(remaining(5), dialogText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(text("ul_identity_check_notice_title") + "|"
                + text("ul_identity_check_anti_addiction_play_time_end_notice"), dialogText());
    }

    @Test
    public void minorOutsideTheWindowGetsTheForbiddenDialog() {
        // 15:00 lies outside the evening window that the 20:30 holiday test falls in, so the
        // forbidden-time notice appears even on a holiday.
        startMinor(config(), "2026-12-19T15:00:00", 1, "20140601");
        String forbidden = text("ul_identity_check_notice_title") + "|"
                + text("ul_identity_check_anti_addiction_forbidden_time_notice");
        waitFor(() -> dialogText().equals(forbidden));
    }

    @Test
    public void numberBornAfterTheServerDateIsAMinorOfAgeZero() {
        // The birth date is later than the server date, so the age comes out as 0 and the player
        // is treated as a minor.
        startMinor(config(), "2026-01-10T20:30:00", 1, "20260115");
        assertEquals("onAge:0", events.get(0));
        // Without showChargeNotice the notice still ends in two newlines, with nothing after them.
        waitFor(() -> dialogText().equals(remaining(30) + "\n\n"));
    }

    @Test
    public void configuredSpecialDateOpensTheWindow() {
        DialogConfig config = config();
        Calendar day = Calendar.getInstance();
        // Set to the same day as the server time below, which carries holiday flag 0, so only this
        // configured date can open the 20:30 window.
        day.set(2026, Calendar.DECEMBER, 16);
        config.setSpecialDates(List.of(day));
        startMinor(config, "2026-12-16T20:30:00", 0, "20140601");
        waitFor(() -> dialogText().equals(remaining(30) + "\n\n"));
    }

    @Test
    public void configuredSpecialWeekdayOpensTheWindow() {
        DialogConfig config = config();
        // The server date used here falls on a Wednesday and has holiday flag 0, so only the
        // configured weekday can open the window.
        config.setSpecialWeekdays(List.of(Calendar.WEDNESDAY));
        startMinor(config, "2026-12-16T20:30:00", 0, "20140601");
        waitFor(() -> dialogText().equals(remaining(30) + "\n\n"));
    }

    @Test
    public void inputDialogFiltersInputAndClosesWithoutQuitting() throws Exception {
        DialogConfig config = config();
        // ageLevel 12 shows the age-level notice image, reasonHidden hides the reason view, and
        // retryCount 1 keeps the close button from quitting the app.
        config.setAgeLevel(12);
        config.setReasonHidden(true);
        config.setRetryCount(1);
        init(config);
        IdentityCheck.getInstance().openRealNameDialog(activity);
        View dialog = inputDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ul_iv_age_level_notice).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ul_identity_check_id_collection_reason_id).getVisibility());

        EditText name = dialog.findViewById(R.id.ul_et_identity_name);
        name.setText("张三");
        // Appending Latin letters to the name is refused: the field keeps its earlier text, and
        // once the looper runs a toast shows invalidCharMsg.
        name.setText("张三ab");
        assertEquals("张三", name.getText().toString());
        idle();
        assertEquals(IdentityCheck.invalidCharMsg, ShadowToast.getTextOfLatestToast());
        EditText number = dialog.findViewById(R.id.ul_et_identity_number);
        number.setText(adult);
        // A letter in the last place is refused as well, leaving only the first 17 digits and a
        // toast with invalidIdCharMsg.
        number.setText(adult.substring(0, 17) + "x");
        assertEquals(adult.substring(0, 17), number.getText().toString());
        idle();
        assertEquals(IdentityCheck.invalidIdCharMsg, ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.ul_btn_identity_check_close).performClick();
        // Closing with a retry count of 1 only reports onHoliday with quitApp false.
        assertEquals(List.of("onHoliday:false"), events);
        IdentityCheck.getInstance().dismissDialog();
        idle();
        // dismissDialog hides the view rather than removing it.
        assertEquals(View.GONE, dialog.getVisibility());

        IdentityCheck.getInstance().openRealNameDialog(activity);
        View reopened = inputDialog();
        // Reopening reuses the same view, so the typed name and number are still there.
        assertEquals("张三", ((EditText) reopened.findViewById(R.id.ul_et_identity_name)).getText().toString());
        assertEquals(adult, ((EditText) reopened.findViewById(R.id.ul_et_identity_number)).getText().toString());
    }

    @Test
    public void reportOnlineSendsTheSessionReport() throws Exception {
        // Called before init; the first /postdata read below must still be the post-verification
        // report, so this call sends nothing.
        IdentityCheck.getInstance().reportOnline();
        // A failed registration still produces events and a report whose di is the userId sent to
        // /userregister, with no pi.
        answers.put("/userregister", "{\"code\":0,\"msg\":\"authentication failed\"}");
        init(config());
        IdentityCheck.getInstance().verifyIdentity(activity, "张三", adult);
        String userId = request("/userregister").getString("userId");
        waitFor(() -> !events.isEmpty());
        IdentityCheck.getInstance().reportOnline();
        JSONObject report = request("/postdata");
        assertEquals("0", report.getString("bt"));
        assertEquals(userId, report.getString("di"));
        assertFalse(report.has("pi"));
        String session = report.getString("si");

        answers.put("/userregister", "{\"code\":1,\"pi\":\"pi-1\"}");
        // Zeroed so the repeated verifyIdentity starts as if no earlier request had been made.
        setStatic(RealNameAuth.class, "lastRequestTime", 0L);
        IdentityCheck.getInstance().verifyIdentity(activity, "张三", adult);
        assertEquals("1", request("/postdata").getString("bt"));
        IdentityCheck.getInstance().reportOnline();
        report = request("/postdata");
        assertEquals("0", report.getString("bt"));
        assertEquals("pi-1", report.getString("pi"));
        // The session id stays the same across both reports, while pi now carries the value from
        // the successful registration.
        assertEquals(session, report.getString("si"));
    }
}
