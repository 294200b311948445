/*
 * Exercises start-up: init's argument checks and their order, the network and server-time gate
 * that retries each time its warning is dismissed, and a new player's path from the real-name
 * notice through the input dialog to a successful /userregister. Server answers and the events
 * list come from CheckTestBase.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: init, the start-up gate and an unverified player's first check. */
public class StartTest extends CheckTestBase {

    @Test
    public void initRefusesEachBadCallThenSucceeds() {
        // Outcomes are collected in call order, so the final assertion also proves each bad call
        // reports exactly once.
        List<String> results = new ArrayList<>();
        IdentityCheckCallback callback = new IdentityCheckCallback() {
            public void onError(String msg) { results.add(msg); }
            public void onDismiss() { results.add("ok"); }
        };
        IdentityCheck check = IdentityCheck.getInstance();
        DialogConfig closed = config();
        // Mode 0 is refused before anything else is examined, even with valid credentials.
        closed.setCheckMode(0);
        check.init(activity, closed, callback);
        check.init(null, config(), callback);
        check.init(activity, null, callback);
        // A bare DialogConfig has no OfficialAuthConfig.
        check.init(activity, new DialogConfig(), callback);
        DialogConfig noChannel = new DialogConfig();
        // An empty channel id alone is enough to refuse the config.
        noChannel.setOfficialAuthConfig(new DialogConfig.OfficialAuthConfig("app-1", "", "key-1"));
        check.init(activity, noChannel, callback);
        // None of the refused calls leaves the player verified.
        assertFalse(check.isVerified(activity));

        DialogConfig unknownMode = config();
        unknownMode.setCheckMode(7);
        // An unknown mode is accepted and rewritten to 3 in the caller's own config object, so the
        // next init reports already init.
        check.init(activity, unknownMode, callback);
        check.init(activity, config(), callback);
        assertEquals(List.of("id check is closed", "init:Activity cannot be null",
                "init:ULIdCheckConfig cannot be null",
                "init:OfficialAuthenticationConfig cannot be null",
                "any official authentication params cannot be null or empty",
                "ok", "init:already init"), results);
        assertEquals(3, unknownMode.getCheckMode());
    }

    @Test
    public void startUpGateWaitsForNetworkAndServerTime() {
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, isNetworkAvailable is false; removing the /returntime answer
        // makes the later attempt get a 404.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        answers.remove("/returntime");
        IdentityCheck.getInstance().init(activity, config(), null);
        idle();
        assertEquals(text("ul_identity_check_warm_prompt") + "|"
                + text("ul_identity_check_network_required_by_anti_addiction"), dialogText());
        // Without a network no time request is sent at all.
        assertFalse(requested("/returntime"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Dismissing the warning starts the next attempt; with the network back but /returntime
        // still answering 404, the server-unavailable warning appears.
        ShadowDialog.getLatestDialog().dismiss();
        String unavailable = text("ul_identity_check_warm_prompt") + "|"
                + text("ul_identity_check_server_unavailable");
        waitFor(() -> dialogText().equals(unavailable));

        // Restoring the answer and dismissing again lets start-up finish.
        serverTime("2026-12-16T12:00:00", 0);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> IdentityCheck.getInstance().getCurrentMillis() != 0);
    }

    @Test
    public void unverifiedPlayerIsAskedForIdentityAndVerified() throws Exception {
        answers.put("/userregister", "{\"code\":1,\"pi\":\"pi-1\"}");
        init(config());
        String notice = IdentityCheck.dialogTitle + "|" + text("ul_identity_check_real_name_notice");
        // An unverified player first sees the real-name notice; its confirm button only closes it,
        // and closing it brings up the input dialog.
        waitFor(() -> dialogText().equals(notice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        String number = idNumber("19900101");
        ((EditText) activity.findViewById(R.id.ul_et_identity_name)).setText("张三");
        ((EditText) activity.findViewById(R.id.ul_et_identity_number)).setText(number);
        activity.findViewById(R.id.ul_btn_identity_check_submit).performClick();

        // The decoded body carries the typed name and number, the configured appId, and the
        // channel id as bizId.
        JSONObject body = request("/userregister");
        assertEquals("张三", body.getString("userName"));
        assertEquals(number, body.getString("idNumber"));
        assertEquals("app-1", body.getString("appId"));
        assertEquals("biz-1", body.getString("bizId"));
        waitFor(() -> events.contains("onAge:36"));
        // The toast text is asserted as a literal, not looked up by resource name.
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(IdentityCheck.getInstance().isVerified(activity));
    }
}
