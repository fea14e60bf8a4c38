/*
 * Static helpers shared by the tests. reset clears process-wide static state through reflection,
 * so each test starts like a fresh process. waitFor polls a condition while delivering Volley
 * replies on the main thread. connect and logInWithWork log in through the Connect screen.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.unity3d.ads.UnityAds;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import gartanex.subapp.braingamecaptcha.utils.Connect;
import gartanex.subapp.braingamecaptcha.utils.RequestHandler;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: fresh singletons, waiting for replies, login. */
final class TestSupport {

    private TestSupport() {
    }

    /** Forgets the static state a fresh app process would not have: singletons and ad SDK setup. */
    static void reset() throws Exception {
        set(SharedPrefManager.class, "mInstance", null);
        set(SharedPrefManager.class, "mCtx", null);
        set(UnityAds.class, "initialized", false);
        set(UnityAds.class, "listener", null);
        // Fields are looked up by their private names, so renaming one makes getDeclaredField
        // throw and fails every test in setup.
        Field handler = RequestHandler.class.getDeclaredField("mInstance");
        handler.setAccessible(true);
        Object instance = handler.get(null);
        // Stopping the old queue keeps its network threads from delivering late replies into the
        // next test.
        if (instance != null) {
            Field queue = RequestHandler.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            ((RequestQueue) queue.get(instance)).stop();
            handler.set(null, null);
        }
    }

    /**
     * Works on static fields only, since null is passed as the receiver.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, while Volley's threads reach the server. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s. Each round idles the main looper so that replies
        // Volley has posted there get delivered.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more so that a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Logs in through the Connect screen, as a user does, and waits for the work status. */
    static Connect connect(String account, String pass) {
        ActivityController<Connect> controller = Robolectric.buildActivity(Connect.class).setup();
        Connect connect = controller.get();
        ((EditText) connect.findViewById(R.id.connect_edittext_account)).setText(account);
        ((EditText) connect.findViewById(R.id.connect_edittext_pass)).setText(pass);
        // Returns straight after the click, so callers wait for the reply themselves.
        connect.findViewById(R.id.connect_btn).performClick();
        return connect;
    }

    /** Logs the server's sample account in and waits until its work status is stored as on. */
    static void logInWithWork() throws InterruptedException {
        // 10001 with secret1 is the account the server accepts.
        connect("10001", "secret1");
        // Waits on the stored work flag itself, the state the calling tests go on to use.
        waitFor(() -> SharedPrefManager.getInstance(null).getWorkStatus());
    }
}
