/*
 * Shows how a game starts the identity check in onCreate. It builds a DialogConfig with
 * official-auth credentials and the charge notice turned on. It registers a CheckListener that
 * prints each event, then calls init with a callback that prints a refusal or completion.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import cn.norrovia.idcheck.DialogConfig;
import cn.norrovia.idcheck.IdentityCheck;
import cn.norrovia.idcheck.IdentityCheckCallback;

/** The library's example: a game's Activity that starts the identity check. */
public class ExampleGameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DialogConfig config = new DialogConfig();
        config.setOfficialAuthConfig(
                new DialogConfig.OfficialAuthConfig("example-app", "example-channel", "example-secret"));
        config.setShowChargeNotice(true);

        IdentityCheck check = IdentityCheck.getInstance();
        check.addListener(new IdentityCheck.CheckListener() {
            public void onAge(int age) { System.out.println("onAge: " + age); }
            // Besides printing, onClosed finishes the Activity, so closing the check ends the game
            // screen.
            public void onClosed() { System.out.println("onClosed"); finish(); }
            public void onMessage(String msg) { System.out.println("onMessage: " + msg); }
            public void onHoliday(boolean quitApp) { System.out.println("onHoliday: " + quitApp); }
        });
        check.init(this, config, new IdentityCheckCallback() {
            public void onError(String msg) { System.out.println("init refused: " + msg); }
            public void onDismiss() { System.out.println("init done"); }
        });
    }
}
