/*
 * Drives the Connect login screen against the server from ServerTest. Blank fields are refused
 * before any request is sent. A wrong password leaves the form in place and stores nothing. The
 * sample account's login stores the account and its work flag and switches the screen to its
 * success view, which a later opening then shows directly.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gartanex.subapp.braingamecaptcha.utils.Connect;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ServerTest {

    @Test
    public void emptyFieldsAreRefused() throws Exception {
        // No wait is needed here, since blank input is refused by a toast straight away.
        TestSupport.connect("", "secret1");
        assertEquals("Enter Account Number!", ShadowToast.getTextOfLatestToast());
        // A password of a single space is refused just like an empty one.
        TestSupport.connect("10001", " ");
        assertEquals("Enter Account Password!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsTheForm() throws Exception {
        Connect connect = TestSupport.connect("10001", "wrong");
        // The login button becoming visible again marks that the failed reply has been handled.
        TestSupport.waitFor(() -> connect.findViewById(R.id.connect_btn).getVisibility() == View.VISIBLE);
        assertEquals("Wrong account number or password!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, connect.findViewById(R.id.lyt_cnt_area).getVisibility());
        assertFalse(SharedPrefManager.getInstance(connect).isLoggedIn());
    }

    @Test
    public void loginStoresTheAccountAndItsWorkStatus() throws Exception {
        Connect connect = TestSupport.connect("10001", "secret1");
        TextView status = connect.findViewById(R.id.connect_status);
        // The status text appearing marks that the login and its work status have both been
        // handled.
        TestSupport.waitFor(() -> status.getVisibility() == View.VISIBLE);
        SharedPrefManager prefs = SharedPrefManager.getInstance(connect);
        assertTrue(prefs.isLoggedIn());
        assertEquals("alice@example.com", SharedPrefManager.getMobile());
        assertTrue(prefs.getWorkStatus());
        assertTrue(status.getText().toString().startsWith("Work is on"));
        assertEquals(View.GONE, connect.findViewById(R.id.lyt_cnt_area).getVisibility());

        // A stored login skips the form; back closes the screen.
        Connect again = Robolectric.buildActivity(Connect.class).setup().get();
        // A second screen opened with the stored login must start on the success view.
        assertEquals(View.GONE, again.findViewById(R.id.lyt_cnt_area).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.connect_success).getVisibility());
        // The back control is found by position, as the first child of the layout's root, so
        // reordering that layout breaks this lookup.
        View back = ((ViewGroup) ((ViewGroup) again.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        back.performClick();
        assertTrue(again.isFinishing());
    }
}
