/*
 * Checks the HomeMain screen without a server. It verifies that opening the screen sets up Unity
 * Ads and shows the VPN warning exactly when a VPN is connected. It also checks that Privacy and
 * About open their dialogs and that the remaining buttons start Connect, the captcha screen and
 * the store link. setUp resets the singletons and ad SDK state first, so each test opens a freshly
 * set-up screen.
 */
package gartanex.subapp.braingamecaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.ads.UnityAds;

import java.io.InputStream;

import gartanex.subapp.braingamecaptcha.utils.Connect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeMainTest {

    private HomeMain home;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        home = Robolectric.buildActivity(HomeMain.class).setup().get();
    }

    @Test
    public void opensWithAdsSetUpAndWarnsOnlyUnderVpn() {
        // Opening HomeMain must leave the "rewardedVideo" placement ready; MainActivityTest.open
        // relies on this by coming in through this screen.
        assertTrue(UnityAds.isReady("rewardedVideo"));
        Dialog warning = ShadowDialog.getLatestDialog();
        // Holds both ways: with no VPN the latest dialog must be absent or hidden, and with a VPN
        // it must be showing.
        assertEquals(Constants.isVPNConnected(), warning != null && warning.isShowing());
    }

    @Test
    public void privacyShowsTheBundledPolicy() throws Exception {
        home.findViewById(R.id.btnPrivacy).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView sits somewhere inside the dialog's layout, so it is found by a recursive
        // search from the decor view.
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/policy.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream policy = home.getAssets().open("policy.html")) {
            // read returns -1 for an empty file, so a first byte above 0 shows that the asset is
            // bundled and has content.
            assertTrue(policy.read() > 0);
        }
    }

    @Test
    public void aboutShowsItsDialog() {
        home.findViewById(R.id.btnAbout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read from the AppCompat alert layout, so this expects an androidx
        // AlertDialog.
        assertEquals("About us", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    @Test
    public void buttonsOpenConnectCaptchaAndTheStore() {
        home.findViewById(R.id.btnConnect).performClick();
        // Each getNextStartedActivity call takes the oldest unread intent, so the three clicks are
        // checked in the order they were made.
        assertEquals(Connect.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnStart).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btnMoreApps).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link opens as a plain ACTION_VIEW of Constants.MORE_APP, handled by whatever
        // app claims that address.
        assertEquals(Constants.MORE_APP, store.getDataString());
    }

    /**
     * Depth-first search that tests the view itself before its children and returns the first
     * match, or null when the tree has none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
