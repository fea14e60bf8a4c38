/*
 * Tests CheckWorkService's floating panel under Robolectric, with no server. A start intent
 * carries a token and an ads value, the panel is taken from the shadow window manager, and the
 * main looper is advanced by hand to run the panel's countdown. One test follows the countdown to
 * the Next Step button and checks the AppSubmission intent it starts. The other cancels and checks
 * that the panel is gone once the service is destroyed.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import gartanex.subapp.braingamecaptcha.submit.AppSubmission;
import gartanex.subapp.braingamecaptcha.submit.CheckWorkService;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CheckWorkServiceTest {

    /**
     * The tests check that this token stays hidden during the countdown and is passed on unchanged
     * afterwards.
     */
    private static final int TOKEN = 123456789;

    @Before
    public void setUp() throws Exception {
        // This class does not extend ServerTest, so it resets the singletons itself; a login is
        // then stored so the submission intent has a user to carry.
        TestSupport.reset();
        SharedPrefManager.getInstance(RuntimeEnvironment.getApplication())
                .userLoginAdd("alice@example.com", "issued-hash", true);
    }

    /** Starts the service as MainActivity.callInstallState does. */
    private static ServiceController<CheckWorkService> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckWorkService.class)
                .putExtra("SUB_TOKEN", TOKEN).putExtra("SUB_ADS", 1);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, which is where the
        // service reads the extras and adds its panel.
        return Robolectric.buildService(CheckWorkService.class, intent).create().startCommand(0, 1);
    }

    private static List<View> panels() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Returns every view added through the WindowManager, in order; the tests take index 0 as
        // the service's panel.
        return ((ShadowWindowManagerImpl) shadowOf(windows)).getViews();
    }

    private static String today() {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM");
        // The expected day is formatted in the Asia/Dhaka zone, so it matches the panel's date
        // whatever zone the test machine uses.
        day.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        return day.format(new Date());
    }

    @Test
    public void panelCountsDownThenLeadsToTheSubmission() {
        ServiceController<CheckWorkService> controller = start();
        View panel = panels().get(0);
        assertTrue(((TextView) panel.findViewById(R.id.widDate)).getText().toString().startsWith(today()));
        TextView token = panel.findViewById(R.id.widToken);
        TextView status = panel.findViewById(R.id.widStatus);
        // After ten simulated seconds the status text must be a bare number of seconds between 181
        // and 199, and the token must still be hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int left = Integer.parseInt(status.getText().toString());
        assertTrue(String.valueOf(left), left > 180 && left < 200);
        assertNotEquals(String.valueOf(TOKEN), token.getText().toString());

        // The further 191 seconds take the countdown past its end. The token then appears and the
        // status text becomes the Next Step button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(191));
        assertEquals(String.valueOf(TOKEN), token.getText().toString());
        assertEquals("Next Step", status.getText().toString());
        status.performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        Intent submit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppSubmission.class.getName(), submit.getComponent().getClassName());
        assertEquals(TOKEN, submit.getIntExtra("S_TOKEN", 0));
        assertEquals("alice@example.com", submit.getStringExtra("S_USER"));
        assertEquals(1, submit.getIntExtra("S_ADS", 0));
    }

    @Test
    public void cancelStopsTheServiceAndRemovesThePanel() {
        ServiceController<CheckWorkService> controller = start();
        // Cancel only asks the service to stop itself; the panel is checked after destroy, when
        // the service has run onDestroy.
        panels().get(0).findViewById(R.id.btnCancel).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(panels().isEmpty());
    }
}
