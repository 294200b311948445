/*
 * Sets up every test. A shared MockWebServer over HTTPS answers from the answers map and logs each
 * request into requests. Before each test the library's static state is cleared, default answers
 * for server time and reporting are installed, a Robolectric activity is built, and every listener
 * callback is recorded in events as a string. Tests then call init, drive the main looper with
 * idle and waitFor, take logged requests with request, and read dialogs with dialogText. The After
 * hook waits for running calls because the server, the maps and the HTTP client all outlive a
 * single test.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.PrefsStore;
import cn.norrovia.idcheck.util.ResourceUtil;
import okhttp3.OkHttpClient;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the library as a game does, against a local HTTPS server on 127.0.0.1:443 that the hosts
 * file and the test certificate in stubs/ put behind the code's own server names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CheckTestBase {
    /** Answer bodies by request path; a path with none gets 404. */
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    /** Each request's path and decoded body, in arrival order. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Created when the class is first initialized and never shut down here, so later tests reuse
     * the same server.
     */
    static final MockWebServer server = startServer();

    /**
     * Per-test record of callbacks such as onAge:36 or onHoliday:false; it is copy-on-write so a
     * test can scan it while callbacks are adding to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Activity activity;

    @Before
    public void resetLibrary() throws Exception {
        // Clearing these statics makes getInstance build a fresh IdentityCheck and lets init run
        // again; without it every later test would get init:already init.
        setStatic(IdentityCheck.class, "instance", null);
        setStatic(RealNameAuth.class, "initialized", false);
        setStatic(RealNameAuth.class, "authInProgress", false);
        // Zeroed so that a request time left by an earlier test does not carry into this one.
        setStatic(RealNameAuth.class, "lastRequestTime", 0L);
        setStatic(RealNameAuth.class, "userId", null);
        answers.clear();
        requests.clear();
        // Every test starts from a noon server time with the holiday flag 0 and a /postdata answer
        // of code 1, so init completes unless a test removes one of them.
        serverTime("2026-12-16T12:00:00", 0);
        answers.put("/postdata", "{\"code\":1}");
        // setup() takes the activity through create, start and resume, so addContentView and
        // dialogs work on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback becomes a string such as onAge:36, so tests can check order and arguments
        // with plain list equality.
        IdentityCheck.getInstance().addListener(new IdentityCheck.CheckListener() {
            public void onAge(int age) { events.add("onAge:" + age); }
            public void onClosed() { events.add("onClosed"); }
            public void onMessage(String msg) { events.add("onMessage:" + msg); }
            public void onHoliday(boolean quitApp) { events.add("onHoliday:" + quitApp); }
        });
    }

    /** A call still answering would write into the next test's store. */
    @After
    public void waitForCalls() throws Exception {
        Field field = HttpClient.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        // Reads HttpClient's private static client by reflection and polls its dispatcher, which
        // counts calls that are still executing.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    }

    static DialogConfig config() {
        DialogConfig config = new DialogConfig();
        // Supplies the three official credentials init insists on; checkMode keeps its default of
        // 3.
        config.setOfficialAuthConfig(new DialogConfig.OfficialAuthConfig("app-1", "biz-1", "key-1"));
        return config;
    }

    /** Inits the library and waits until the server time has been taken. */
    void init(DialogConfig config) {
        IdentityCheck.getInstance().init(activity, config, null);
        // getCurrentMillis stays 0 until the /returntime answer has been applied, so a nonzero
        // value marks the end of start-up.
        waitFor(() -> IdentityCheck.getInstance().getCurrentMillis() != 0);
    }

    static void serverTime(String localTime, int holiday) {
        // The wall-clock time is read in the JVM's zone and sent as epoch seconds, so the library
        // sees the hour the test names; at 20:30 the minor tests expect 30 minutes to remain.
        long seconds = LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toEpochSecond();
        answers.put("/returntime", "{\"date\":" + seconds + ",\"isHoliday\":" + holiday + "}");
    }

    /** A valid ID number for the birth date yyyyMMdd. */
    static String idNumber(String birthDate) {
        // A fixed prefix, the birth date and a fixed suffix make the 17 digits, and the check
        // digit comes from the library's own computeCheckDigit, so the number passes its format
        // check.
        String first17 = "110101" + birthDate + "001";
        return first17 + IdentityCheckHelper.computeCheckDigit(first17);
    }

    /** Stores an identity as a check that passed earlier would have. */
    void store(String name, String idNumber) {
        // Writes the same file and keys the library reads at init, so init sees a returning
        // player.
        PrefsStore.getInstance().putString(activity, "identityInfo", "name", name);
        PrefsStore.getInstance().putString(activity, "identityInfo", "identityNumber", idNumber);
    }

    /** The view of the input dialog that IdentityCheck holds now. */
    static View inputDialog() throws Exception {
        Field field = IdentityCheck.class.getDeclaredField("verifyDialog");
        field.setAccessible(true);
        // Reads the private verifyDialog field, so it returns the dialog even after it has been
        // hidden; if no dialog has been opened yet the field is null and getContentView throws a
        // NullPointerException.
        return ((IdentityCheckDialog) field.get(IdentityCheck.getInstance())).getContentView();
    }

    static void idle() {
        // Runs the tasks due now on the main looper, which in Robolectric's paused mode only
        // advances when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to ten seconds, draining the main looper each round so work
        // posted through runOnUiThread by network callbacks can run and make the condition true.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; ) {
            idle();
            if (condition.getAsBoolean()) {
                idle(); // what was posted just before the condition came true
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The latest dialog's title and message, as "title|message". */
    static String dialogText() {
        // getLatestDialog returns the most recently shown dialog, which may already be dismissed,
        // so tests compare the exact expected text rather than only checking that a dialog exists.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog == null) {
            // With no dialog yet, the result matches no expected notice, so waitFor keeps polling.
            return "";
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        return shadow.getTitle() + "|" + shadow.getMessage();
    }

    static String text(String stringName) {
        Context context = RuntimeEnvironment.getApplication();
        // Looks strings up the same way the library does, so expected texts follow the resource
        // files instead of being copied into tests.
        return context.getString(ResourceUtil.getStringId(context, stringName));
    }

    /** Waits for a request to the path and returns its decoded JSON body. */
    static JSONObject request(String path) throws Exception {
        waitFor(() -> requested(path));
        // Takes the first matching entry and removes it, so a second call for the same path waits
        // for the next request; PlayerTest relies on this to read successive /postdata reports in
        // order.
        String line = requests.stream().filter(r -> r.startsWith(path + " ")).findFirst().get();
        requests.remove(line);
        // Drops the path and the separating space, leaving the decoded JSON body.
        return new JSONObject(line.substring(path.length() + 1));
    }

    static boolean requested(String path) {
        // The trailing space keeps a path from also matching a longer path that begins with the
        // same text.
        return requests.stream().anyMatch(r -> r.startsWith(path + " "));
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target addresses a static field; this is how the library's singletons and flags
        // are reset between tests.
        field.set(null, value);
    }

    private static MockWebServer startServer() {
        try {
            // Loads the PKCS12 test certificate so the server can present it for the code's own
            // host names.
            char[] password = "idcheck".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/test-cert.p12")) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null trust managers and random source take the platform defaults; the server only
            // needs its own key.
            ssl.init(keys.getKeyManagers(), null, null);
            MockWebServer server = new MockWebServer();
            // The false argument turns off proxy tunnelling, so clients connect to the server
            // directly.
            server.useHttps(ssl.getSocketFactory(), false);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    String body = request.getBody().readUtf8();
                    // The library sends Base64 bodies, so each body is decoded before it is
                    // logged; an empty body, as from a GET, is logged as {} so request() can still
                    // parse it.
                    requests.add(request.getPath() + " " + (body.isEmpty() ? "{}"
                            : new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8)));
                    String answer = answers.get(request.getPath());
                    // Answers are looked up when the request arrives, so a test can change or
                    // remove one between calls, as StartTest does to make /returntime fail and
                    // then succeed.
                    return answer == null ? new MockResponse().setResponseCode(404)
                            : new MockResponse().setBody(answer);
                }
            });
            // If port 443 cannot be bound, the exception surfaces as an IllegalStateException
            // during class initialization and every test fails.
            server.start(InetAddress.getByName("127.0.0.1"), 443);
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
