package jp.co.melvolor.myvot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.melvolor.myvot.activity.MainActivity;
import jp.co.melvolor.myvot.activity.SplashActivity;
import jp.co.melvolor.myvot.fragment.login.LoginFragment;
import jp.co.melvolor.myvot.fragment.main.MainFragment;
import jp.co.melvolor.myvot.fragment.prepare.PrepareFragment;
import jp.co.melvolor.myvot.fragment.sub.SubFragment;
import jp.co.melvolor.myvot.stub.MyvotApiStub;

/**
 * Runs the app from its launcher against the API stand-in, which is started once for all tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String MEMBER_EMAIL = "member@service.example";
    protected static final String MEMBER_PASSWORD = "abcd1234";

    private static MyvotApiStub stub;

    /**
     * Started once per JVM and shared by every test class.
     */
    protected static MyvotApiStub stub() {
        if (stub == null) {
            // Port 0 takes any free port; the property must be set before the app makes its first
            // request.
            stub = MyvotApiStub.start(0);
            System.setProperty("myvot.api", stub.url());
        }
        return stub;
    }

    /** Starts the manifest's launcher activity, as the device's launcher does. */
    protected static SplashActivity launch() {
        stub();
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Going through the launch intent also checks that the manifest's launcher is
        // SplashActivity, since the cast fails otherwise.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return (SplashActivity) Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the condition holds, as answers come back from the stand-in. */
    protected static void waitFor(BooleanSupplier condition) {
        // The main looper is idled before each check so posted callbacks run; the short sleep
        // gives network threads time to answer, up to 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets answers that are still on their way arrive and be handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        // Keeps idling for 300 ms, so late callbacks are handled before the test goes on.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Builds the activity that the given one started. */
    protected static MainActivity nextMain(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the top screen, since screens are
        // added over the container.
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    protected static <T extends Fragment> T waitForTop(FragmentActivity activity, Class<T> type) {
        // isResumed is also required, so the view exists and the transaction has finished.
        waitFor(() -> type.isInstance(top(activity)) && top(activity).isResumed());
        return type.cast(top(activity));
    }

    /** The newest open dialog that has an OK button, so not the progress dialog. */
    protected static MaterialDialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            // Searches newest first; dismissed dialogs stay in the shown list, so isShowing
            // filters them out.
            if (dialogs.get(i) instanceof MaterialDialog && dialogs.get(i).isShowing()
                    && ((MaterialDialog) dialogs.get(i)).getActionButton(DialogAction.POSITIVE).getVisibility() == View.VISIBLE) {
                return (MaterialDialog) dialogs.get(i);
            }
        }
        return null;
    }

    protected static String waitForDialog() {
        waitFor(() -> dialog() != null && dialog().getContentView() != null);
        return dialog().getContentView().getText().toString();
    }

    protected static void clickDialog(DialogAction action) {
        dialog().getActionButton(action).performClick();
        // Idled so work posted by the click runs before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly, with no focus change or key event, so editor and focus listeners do
     * not fire.
     */
    protected static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The drawable resource that a view's background was made from. */
    protected static int background(Fragment fragment, int id) {
        // Compares resource ids, e.g. R.drawable.frame_form_error after a failed check.
        return shadowOf(fragment.getView().findViewById(id).getBackground()).getCreatedFromResId();
    }

    protected static boolean shown(Fragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A new device agrees to the terms at start-up and reaches MainActivity. */
    protected static MainActivity startToMain() {
        SplashActivity splash = launch();
        SubFragment terms = waitForTop(splash, SubFragment.class);
        click(terms, R.id.bt_agree);
        waitFor(() -> splash.isFinishing());
        return nextMain(splash);
    }

    /** No card but an account: the Prepare screen opens Login. */
    protected static LoginFragment openLogin(MainActivity main) {
        PrepareFragment prepare = waitForTop(main, PrepareFragment.class);
        // The order of the choices matters: no card, then has an account, then Next.
        click(prepare, R.id.rb_card_no);
        click(prepare, R.id.rb_account_yes);
        click(prepare, R.id.bt_next);
        return waitForTop(main, LoginFragment.class);
    }

    /** The member of stubs/members.json logs in from the Prepare screen and reaches Main. */
    protected static MainActivity loginAsMember() {
        MainActivity main = startToMain();
        LoginFragment login = openLogin(main);
        type(login, R.id.et_account, MEMBER_EMAIL);
        type(login, R.id.et_password, MEMBER_PASSWORD);
        // Cleared just before the click, so the count below covers only this login.
        stub().clearCalls();
        click(login, R.id.bt_login);
        waitForTop(main, MainFragment.class);
        // the Main screen's own checks end in member info too
        waitFor(() -> Collections.frequency(stub().calls(), "POST /myvot/api/v1/member/info") == 2);
        // Lets any later answers land before the test starts checking.
        settle();
        return main;
    }
}
