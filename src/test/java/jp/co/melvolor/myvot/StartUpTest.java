/*
 * Exercises SplashActivity's start-up chain against the recorded API calls. In these tests alive,
 * service and appver come first. A new device then fetches token/key and token/issue while a known
 * one calls token/update, and both then check agreement. Unaccepted terms show SubFragment with
 * only an agree button, and accepting registers the agreement and starts MainActivity. The other
 * tests bend one step at a time through stub() and restore it in finally, so later launches see a
 * normal server.
 */
package jp.co.melvolor.myvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.activity.SplashActivity;
import jp.co.melvolor.myvot.common.CryptUtil;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;

public class StartUpTest extends AppTestBase {

    private static final String API = "POST /myvot/api/v1/";

    @Test
    public void newDeviceAgreesToTermsAndOpensMain() {
        stub().clearCalls();
        SplashActivity splash = launch();
        // The label shows the app's version 1.0.12, which is also the newest version the default
        // settings report.
        assertEquals("Ver.1.0.12", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        SubFragment terms = waitForTop(splash, SubFragment.class);
        assertTrue(shown(terms, R.id.bt_agree));
        assertFalse(shown(terms, R.id.bt_close));
        // A device with no stored key asks for token/key and then token/issue before the agreement
        // check.
        assertEquals(Arrays.asList("GET /myvot/api/v1/alive", API + "service", API + "appver", API + "token/key",
                API + "token/issue", API + "agreement"), stub().calls());

        click(terms, R.id.bt_agree);
        // Splash finishes itself once it has started MainActivity.
        waitFor(splash::isFinishing);
        assertTrue(stub().calls().contains(API + "agreement/register"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void knownDeviceUpdatesItsTokenAndSkipsAgreedTerms() {
        // startToMain has already run the chain once, so this launch is a known device that has
        // agreed: token/update replaces the two token calls and no terms page holds it up.
        startToMain();
        stub().clearCalls();
        SplashActivity splash = launch();
        waitFor(splash::isFinishing);
        assertEquals(Arrays.asList("GET /myvot/api/v1/alive", API + "service", API + "appver", API + "token/update",
                API + "agreement"), stub().calls());
    }

    @Test
    public void offlineShowsRetryDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals(string(R.string.dialog_network_error), waitForDialog());
        // The positive button reads retry instead of a plain confirmation.
        assertEquals(string(R.string.dialog_retry), dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
    }

    @Test
    public void maintenanceShowsReasonAndEndTimeAndAsksAgain() {
        // The window's start lies in the past and its end in the future, so launch falls inside
        // it; the dialog shows the reason and the end as month/day and hour:minute.
        stub().setMaintenance("200001010000", "209912312359", "定期メンテナンス");
        try {
            launch();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_maintenance_body, "定期メンテナンス", "12/31 23:59"),
                    waitForDialog());
            stub().clearCalls();
            // POSITIVE asks again, starting from the service check.
            clickDialog(DialogAction.POSITIVE);
            waitFor(() -> stub().calls().contains(API + "service"));
        } finally {
            stub().setMaintenance(null, null, null);
        }
    }

    @Test
    public void versionUpdates() {
        // When the first value is above the app's 1.0.12 the update is forced and POSITIVE opens
        // the store; when only the second is, the dialog can be closed and start-up goes on to the
        // terms.
        stub().setVersions("9.0.0", "9.0.0");
        try {
            SplashActivity splash = launch();
            assertEquals(string(R.string.dialog_new_version_body), waitForDialog());
            clickDialog(DialogAction.POSITIVE);
            // com.android.vending is the Play Store package, so the intent is aimed at the store
            // app.
            assertEquals("com.android.vending", shadowOf(splash).getNextStartedActivity().getPackage());

            // an optional update lets the user close the dialog and go on
            stub().setVersions("1.0.0", "9.0.0");
            SplashActivity optional = launch();
            assertEquals(string(R.string.dialog_new_version_and_close_body), waitForDialog());
            clickDialog(DialogAction.POSITIVE);
            waitForTop(optional, SubFragment.class);
        } finally {
            // Back to the defaults, so later launches see the app as current.
            stub().setVersions("1.0.0", "1.0.12");
        }
    }

    @Test
    public void httpErrorStatusShowsTheRetryDialogAndRetryGoesOn() {
        // failNext fails only the next call to a path. Each retry gets past one failure and meets
        // the next one armed in the loop: token/key, then token/issue, then agreement. The third
        // retry goes through.
        stub().failNext("token/key", 500);
        SplashActivity newDevice = launch();
        for (String next : Arrays.asList("token/issue", "agreement", null)) {
            assertEquals(string(R.string.dialog_network_error), waitForDialog());
            if (next != null) stub().failNext(next, 500);
            clickDialog(DialogAction.POSITIVE);
        }
        click(waitForTop(newDevice, SubFragment.class), R.id.bt_agree);
        waitFor(newDevice::isFinishing);
        // A 401 on token/update for a known device also shows the network dialog, and retry then
        // finishes start-up.
        stub().failNext("token/update", 401);
        SplashActivity splash = launch();
        assertEquals(string(R.string.dialog_network_error), waitForDialog());
        clickDialog(DialogAction.POSITIVE);
        waitFor(splash::isFinishing);
    }

    @Test
    public void serverErrorShowsItsMessageInTheRetryDialog() {
        SplashActivity splash = launch();
        waitForTop(splash, SubFragment.class);
        // the server no longer knows the stored API key: token issue fails with E0004
        CryptUtil.save("KEY_API_KEY", "unknown");
        // With no token stored, the launch takes the issue path and sends the unknown key.
        CryptUtil.save("KEY_AUTH_TOKEN", null);
        launch();
        // The server's own message and code replace the generic network text.
        assertEquals("リクエスト不正（E0004）", waitForDialog());
    }
}
