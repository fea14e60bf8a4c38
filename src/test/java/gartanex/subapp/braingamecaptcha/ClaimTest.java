/*
 * Runs the reward claim end to end against the server that ServerTest starts. It logs in, raises
 * the saved captcha count to the target, presses Claim Reward and confirms the dialog, then
 * expects CheckWorkService to start. The submission half opens AppSubmission with the extras the
 * panel's Next Step passes on and answers its picker with a screenshot. It then checks the stored
 * state after a successful upload, and that the server refuses the same token a second time.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import gartanex.subapp.braingamecaptcha.submit.AppSubmission;
import gartanex.subapp.braingamecaptcha.submit.CheckWorkService;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClaimTest extends ServerTest {

    /** Opens the captcha screen with the saved count at the target that the screen shows. */
    private static MainActivity openAtTarget() {
        // The first screen is opened only to read the target from the "count/target" button text;
        // for example, "0/10" gives 10.
        MainActivity main = MainActivityTest.open();
        int target = Integer.parseInt(MainActivityTest.button(main).getText().toString().split("/")[1]);
        SharedPrefManager.getInstance(main).updateCapPos(target, false);
        // A second screen is opened so that it reads the count just saved and offers Claim Reward.
        return MainActivityTest.open();
    }

    /** Claims through the captcha screen's claim dialog, as the user does. */
    private static void claim(MainActivity main) {
        Button button = MainActivityTest.button(main);
        assertEquals("Claim Reward", button.getText().toString());
        button.performClick();
        // The claim is confirmed through the button in the dialog that the first click opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGetReward).performClick();
    }

    /** Logs in, claims, and returns the intent that started the task panel. */
    private static Intent claimTask() throws Exception {
        TestSupport.logInWithWork();
        claim(openAtTarget());
        // The claim reaches the server on Volley's threads, so the test polls. peek leaves the
        // intent in place so that getNextStartedService can then take it.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void unknownUserSeesTheServersMessage() throws Exception {
        TestSupport.logInWithWork();
        MainActivity main = openAtTarget();
        // The server no longer knows the stored login by the time the user claims.
        SharedPrefManager.getInstance(main).userLoginAdd("nobody@example.com", "not-issued", true);
        claim(main);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        // The refusal arrives as a SweetAlertDialog, so the test waits until the latest dialog is
        // one before reading its text.
        assertEquals("Unknown user!", ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText());
    }

    @Test
    public void knownUserClaimStartsTheTaskPanel() throws Exception {
        Intent task = claimTask();
        assertEquals(CheckWorkService.class.getName(), task.getComponent().getClassName());
        // The service must receive a positive token and an ads value taken from the server's
        // reply, not the -1 default.
        assertTrue(task.getIntExtra("SUB_TOKEN", 0) > 0);
        assertNotEquals(-1, task.getIntExtra("SUB_ADS", -1));
    }

    private static AppSubmission openSubmission(Intent task) {
        // Built like the intent from the panel's Next Step, so the test skips the service's
        // countdown.
        Intent submit = new Intent(RuntimeEnvironment.getApplication(), AppSubmission.class)
                .putExtra("S_TOKEN", task.getIntExtra("SUB_TOKEN", 0))
                .putExtra("S_USER", SharedPrefManager.getMobile())
                .putExtra("S_ADS", task.getIntExtra("SUB_ADS", 0));
        return Robolectric.buildActivity(AppSubmission.class, submit).setup().get();
    }

    /** Taps the image, and the picker answers with a real JPEG file. */
    private static void pickScreenshot(AppSubmission submission) throws Exception {
        File file = new File(submission.getCacheDir(), "shot.jpeg");
        // An 8×8 red bitmap compressed to JPEG at quality 90 gives a small file with valid image
        // bytes.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        submission.findViewById(R.id.imgUploadImage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(submission).getNextStartedActivityForResult();
        // 100 is the request code AppSubmission uses for its picker; the file's Uri goes back as
        // the result data.
        assertEquals(100, pick.requestCode);
        shadowOf(submission).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void screenshotUploadClaimsTheTokenOnce() throws Exception {
        Intent task = claimTask();
        AppSubmission submission = openSubmission(task);
        Button upload = submission.findViewById(R.id.btnUploadYTSshot);
        upload.performClick();
        // An upload with no picked image is refused at once with a toast, before any request is
        // sent.
        assertEquals("Select Screenshot!", ShadowToast.getTextOfLatestToast());

        pickScreenshot(submission);
        upload.performClick();
        // The button text turning to Go Dashboard marks the server's accepted reply. By then the
        // saved captcha count is back at 0 and work is off.
        TestSupport.waitFor(() -> upload.getText().toString().equals("Go Dashboard"));
        SharedPrefManager prefs = SharedPrefManager.getInstance(submission);
        assertEquals(0, prefs.getCapPos());
        assertFalse(prefs.getWorkStatus());
        upload.performClick();
        Intent home = shadowOf(submission).getNextStartedActivity();
        assertEquals(HomeMain.class.getName(), home.getComponent().getClassName());
        // Go Dashboard starts HomeMain as a new task that clears the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        // The server runs for the whole class and keeps the tokens already used, so a second
        // upload of this token is refused.
        AppSubmission again = openSubmission(task);
        pickScreenshot(again);
        again.findViewById(R.id.btnUploadYTSshot).performClick();
        TestSupport.waitFor(() -> "This token is already used!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
