/*
 * Tests the captcha screen under Robolectric against the server from ServerTest. It covers the
 * code check, the ad network that alternates between rounds, the cool-down after each round, the
 * logged-in count that leads to Claim Reward, the work flag refreshed on open, and the
 * overlay-permission prompt. Timers run by advancing the main looper with idleFor. The helpers
 * open, playRound and button are shared with ClaimTest.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ServerTest {

    @Before
    public void setUp() {
        // Runs after ServerTest's reset, since JUnit calls superclass @Before methods first.
        // Granting overlay drawing keeps the prompt away unless a test revokes it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Comes in through HomeMain, as a user does, so both ad SDKs are set up. */
    static MainActivity open() {
        Robolectric.buildActivity(HomeMain.class).setup();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the shown code, submits it and lets the ad and the 12 s cool-down run. */
    static void playRound(MainActivity main) {
        String code = ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString();
        ((EditText) main.findViewById(R.id.etCaptchaBox)).setText(code);
        main.findViewById(R.id.btnSubmitCaptcha).performClick();
        // Thirteen seconds cover the 12 s cool-down with one to spare, so another round can start
        // straight away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
    }

    static Button button(MainActivity main) {
        return main.findViewById(R.id.btnSubmitCaptcha);
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() {
        MainActivity main = open();
        String code = ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString();
        // A shown code is always five or six digits.
        assertTrue(code, code.matches("\\d{5,6}"));
        button(main).performClick();
        assertEquals("Captcha Is Empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) main.findViewById(R.id.etCaptchaBox)).setText(code + "1");
        // Appending a digit gives a wrong code of the right form. The button must stay enabled so
        // the user can retry at once.
        button(main).performClick();
        assertEquals("Captcha Not Matched! -Retry", ShadowToast.getTextOfLatestToast());
        assertTrue(button(main).isEnabled());
    }

    @Test
    public void guestRoundPlaysTheStoredNetworkThenANewCode() {
        MainActivity main = open();
        // Network 1 is the starting turn on a fresh install.
        assertEquals(1, SharedPrefManager.get_interState());
        String code = ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString();
        ((EditText) main.findViewById(R.id.etCaptchaBox)).setText(code);
        button(main).performClick();
        // Two seconds let the ad play and the cool-down begin; 2 + 11 = 13 s then ends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // StartApp played, so the next round goes to Unity; the button counts down meanwhile.
        assertEquals(2, SharedPrefManager.get_interState());
        assertFalse(button(main).isEnabled());
        // While cooling down, the button shows the remaining seconds as a bare number.
        assertTrue(button(main).getText().toString().matches("\\d+"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // When the cool-down ends, the button comes back and a fresh code replaces the one just
        // solved.
        assertTrue(button(main).isEnabled());
        assertNotEquals(code, ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString());

        playRound(main);
        // The second round used network 2, which turns it back to 1. A guest's count stays at 0
        // because nothing is saved without a login.
        assertEquals(1, SharedPrefManager.get_interState());
        assertEquals(0, SharedPrefManager.getInstance(main).getCapPos());
    }

    @Test
    public void unityNotReadyFallsBackToStartApp() {
        // Opened straight, so Unity Ads was never set up and has no ad ready.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After update_inter_state(1), get_interState reads 2, the Unity turn, so the round tries
        // Unity first.
        SharedPrefManager.update_inter_state(1);
        assertEquals(2, SharedPrefManager.get_interState());
        String code = ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString();
        playRound(main);
        // The StartApp ad played and its cool-down ran out.
        assertTrue(button(main).isEnabled());
        assertNotEquals(code, ((TextView) main.findViewById(R.id.tvRandomCode)).getText().toString());
    }

    @Test
    public void loggedInRoundsCountUpToTheClaim() throws Exception {
        TestSupport.logInWithWork();
        MainActivity main = open();
        // When logged in, the button reads "count/target" instead of a plain label.
        String[] start = button(main).getText().toString().split("/");
        assertEquals("0", start[0]);
        int target = Integer.parseInt(start[1]);

        playRound(main);
        assertEquals("1/" + target, button(main).getText().toString());
        assertEquals(1, SharedPrefManager.getInstance(main).getCapPos());
        // A newly opened screen shows the same 1, so the count is saved and not only held by the
        // screen.
        assertEquals("1/" + target, button(open()).getText().toString());

        // For a target of 10 this saves 9. One more round reaches 10, at which point the button
        // offers the claim.
        SharedPrefManager.getInstance(main).updateCapPos(target - 1, false);
        MainActivity last = open();
        playRound(last);
        assertEquals("Claim Reward", button(last).getText().toString());
    }

    @Test
    public void accountStatusStoresTheServersWorkFlag() throws Exception {
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        // A hash the server never issued, with work stored as on. Opening the screen sends the
        // status request, and the reply for this hash turns the stored flag off.
        prefs.userLoginAdd("alice@example.com", "not-issued", true);
        prefs.updateWorkStatus(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> !prefs.getWorkStatus());
    }

    @Test
    public void overlayPermissionIsAskedUntilGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("App Need Draw Over Other Apps Permission",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The prompt cannot be cancelled, so its button is the only way forward.
        assertFalse(shadowOf(ask).isCancelable());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals("package:" + main.getPackageName(), settings.intent.getDataString());
        // The settings screen is opened for this package only, with request code 302 for its
        // result.
        assertEquals(302, settings.requestCode);

        // Returning without the permission shows a fresh prompt rather than the old one.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNotEquals(ask, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void grantedOverlayAsksNothing() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
