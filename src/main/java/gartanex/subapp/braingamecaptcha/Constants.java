/*
 * Holds the server endpoints, app id and ad settings shared by the activities, plus small helpers
 * to show a StartApp ad and to check for a VPN. Each endpoint string is concatenated from ROOT_URL
 * and API_VERSION when the class loads, so ROOT_URL can only be changed through its system
 * property before Constants is first touched.
 */
package gartanex.subapp.braingamecaptcha;

import android.content.Context;
import android.util.Log;

import com.startapp.android.publish.adsCommon.StartAppAd;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import gartanex.subapp.braingamecaptcha.utils.VPNAllow;

public class Constants {
    public static final String API_VERSION = "v1/";
    public static final String ROOT_URL = System.getProperty("ROOT_URL", "https://api.captcha-rewards.example/");

    public static final String API_USER_DATA = ROOT_URL+ API_VERSION + "user_data.php";


    public static int APP_ID = 1;
    /**
     * Not final, but the login, status and claim URLs below hold the value it had at class load;
     * reassigning it later leaves them unchanged.
     */
    public static String SERVER_ROOT = ROOT_URL + API_VERSION + "sub/";
    public static String SERVER_LOGIN = SERVER_ROOT + "login.php";
    public static String SERVER_STATUS = SERVER_ROOT + "sfu/status_sfu.php";
    public static String SERVER_START_CLAIM_SESSION = SERVER_ROOT + "sfu/start_claim_sfu.php";
    public static String SERVER_CLAIM_SESSION = SERVER_ROOT + "sfu/claim_sfu.php";

    public static String MORE_APP = "https://play.google.com/store/apps/developer?id=ExampleDeveloper";
    public static String ADCOLONY_REWARD = "ADCOLONY_ZONE_ID_PLACEHOLDER";


    public static void callStartApp(Context mContext) {
        // Turns off automatic interstitials so that ads appear only through explicit calls such as
        // the showAd below.
        StartAppAd.disableAutoInterstitial();
        StartAppAd.showAd(mContext);
    }
    public static boolean isVPNConnected(){
        try {
            // Keeps the last name of an interface that was up
            String iface = "";
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    iface = networkInterface.getName();
                Log.d("DEBUG","IFACE NAME: "+iface);
                // The substring test runs on each pass against the most recent up interface name,
                // so an up tun0, ppp0 or pptp interface returns true; a SocketException is only
                // printed and ends in false.
                if ( iface.contains("tun") || iface.contains("ppp") || iface.contains("pptp")) {
                    return true;
                }
            }
        } catch (final SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
    public static void vpnAlert(Context mContext) {
        new VPNAllow(mContext);
    }

}
