/*
 * Tests IdentityCheck.verifyIdentity against canned real-name server answers, which each test puts
 * in the base class's answers map by path before init. Every submission goes through verify.
 * Results are read from the latest toast, the shown dialog, the listener events in events, and the
 * request bodies that request and requested return. The cases cover a pending check with and
 * without allowAuthenticating, a failed answer and one that is not JSON, local mode 2, and the
 * checks that stop a request before it is sent.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 5: verifyIdentity, its input checks and each answer of the real-name server. */
public class VerifyTest extends CheckTestBase {
    /**
     * A number built by the base class around the birth date 1990-01-01; the tests expect it to
     * give onAge:36.
     */
    private final String number = idNumber("19900101");

    private void verify(String name, String idNumber) throws Exception {
        // Clears the static lastRequestTime before each submission, so every call in a test starts
        // from the same state whatever the previous call did.
        setStatic(RealNameAuth.class, "lastRequestTime", 0L);
        IdentityCheck.getInstance().verifyIdentity(activity, name, idNumber);
        idle();
    }

    @Test
    public void pendingCheckIsQueriedAfterTheIntervalUntilVerified() throws Exception {
        answers.put("/userregister", "{\"code\":2}");
        answers.put("/registerquery", "{\"code\":1,\"pi\":\"pi-1\"}");
        DialogConfig config = config();
        config.setAllowAuthenticating(true);
        config.setQueryInterval(60_000);
        init(config);
        verify("张三", number);
        String userId = request("/userregister").getString("userId");
        // With allowAuthenticating, the player is let in while the check is pending: onAge fires
        // and the under-review toast shows, yet isVerified stays false.
        waitFor(() -> events.contains("onAge:36"));
        assertEquals(IdentityCheck.underReviewMsg, ShadowToast.getTextOfLatestToast());
        assertFalse(IdentityCheck.getInstance().isVerified(activity));

        // Advancing the main looper 59 s, one second short of the 60 000 ms query interval, must
        // not send the query yet; the next second does, with the userId given at registration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(requested("/registerquery"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(userId, request("/registerquery").getString("userId"));
        // The passing query adds a second listener event and marks the player verified.
        waitFor(() -> events.size() == 2);
        assertTrue(IdentityCheck.getInstance().isVerified(activity));
    }

    @Test
    public void pendingCheckWithoutAllowAuthenticatingIsQueriedOnResubmit() throws Exception {
        answers.put("/userregister", "{\"code\":2}");
        answers.put("/registerquery", "{\"code\":2}");
        init(config());
        verify("张三", number);
        String userId = request("/userregister").getString("userId");
        String pending = "您的身份信息实名系统正在认证中，请稍后重试";
        waitFor(() -> pending.equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onMessage:") && e.contains(pending)));

        // Resubmitting the same identity asks /registerquery with the earlier userId and does not
        // register again.
        verify("张三", number);
        assertEquals(userId, request("/registerquery").getString("userId"));
        assertFalse(requested("/userregister"));
    }

    @Test
    public void failedCheckShowsTheTranslatedMessage() throws Exception {
        answers.put("/userregister", "{\"code\":0,\"msg\":\"BUS AUTH CODE NO AUTH RECODE\"}");
        init(config());
        verify("李四", number);
        String mismatch = "检查姓名与身份证号是否匹配";
        waitFor(() -> mismatch.equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("onMessage:") && e.contains(mismatch)));

        // An answer that is not JSON ends in the service-unavailable toast, and the player stays
        // unverified.
        answers.put("/userregister", "not json");
        verify("李四", number);
        waitFor(() -> "当前认证服务不可用，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(IdentityCheck.getInstance().isVerified(activity));
    }

    @Test
    public void modeTwoSavesLocallyAndTheStoredIdentitySkipsTheServer() throws Exception {
        DialogConfig config = config();
        config.setCheckMode(2);
        init(config);
        verify("张三", number);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
        assertTrue(IdentityCheck.getInstance().isVerified(activity));

        verify("张三", number);
        assertEquals("您已实名", ShadowToast.getTextOfLatestToast());
        // Each of the two calls fires onAge once, and no other event is recorded.
        assertEquals("[onAge:36, onAge:36]", events.toString());
        assertFalse(requested("/userregister"));
    }

    @Test
    public void badInputTheAgeGateAndNoNetworkSendNothing() throws Exception {
        answers.put("/userregister", "{\"code\":0}");
        DialogConfig config = config();
        config.setAgeLevel(16);
        init(config);
        verify("", number);
        assertEquals(IdentityCheck.nameEmptyMsg, ShadowToast.getTextOfLatestToast());
        verify("张三", "");
        assertEquals(IdentityCheck.idNumberEmptyMsg, ShadowToast.getTextOfLatestToast());
        verify("", "");
        assertEquals(IdentityCheck.nameAndIdEmptyMsg, ShadowToast.getTextOfLatestToast());
        verify("张三", "12345X");
        assertEquals(IdentityCheck.idFormatErrorMsg, ShadowToast.getTextOfLatestToast());

        // Born 2014-06-01, the player is under ageLevel 16, so a notice dialog with the level
        // filled in takes the place of the request.
        verify("张三", idNumber("20140601"));
        String ageNotice = String.format(text("ul_identity_check_game_age_level_notice"), 16);
        assertEquals(text("ul_identity_check_notice_title") + "|" + ageNotice, dialogText());

        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the library toasts the no-network text; the saved NetworkInfo is
        // put back before the last call.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        verify("张三", number);
        assertEquals(text("ul_network_not_available"), ShadowToast.getTextOfLatestToast());

        // the first request that reaches the server is this one
        shadowOf(connectivity).setActiveNetworkInfo(network);
        verify("王五", number);
        JSONObject body = request("/userregister");
        // The name in this body shows that none of the earlier calls reached the server.
        assertEquals("王五", body.getString("userName"));
    }
}
