/*
 * Landing screen that starts the StartApp and Unity Ads SDKs, shows the VPN warning and wires five
 * buttons. Privacy and About open dialogs, Connect opens the Connect screen, Start opens the
 * captcha screen in MainActivity, and More Apps opens Constants.MORE_APP through a view intent.
 * Every button except More Apps follows its action with a StartApp ad through
 * Constants.callStartApp. The SDKs are set up before the layout is inflated, so they are
 * initialised before any of these listeners can run.
 */
package gartanex.subapp.braingamecaptcha;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.unity3d.ads.UnityAds;

import gartanex.subapp.braingamecaptcha.utils.Connect;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

public class HomeMain extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash ad is turned off before StartAppSDK.init. The SDK keys passed here are stored
        // encoded and decoded at run time by SharedPrefManager.baseDecode.
        StartAppAd.disableSplash();
        StartAppSDK.init(this, SharedPrefManager.baseDecode("MjA2NjUwMzA2"),
                false);
        // The last argument is the Unity test-mode flag, so false requests live ads.
        UnityAds.initialize(HomeMain.this, SharedPrefManager.baseDecode("MzYzOTk4MQ=="), false);
        setContentView(R.layout.layout_home_main);
        //Warn if a VPN is connected
        Constants.vpnAlert(HomeMain.this);
        ImageView logo =  findViewById(R.id.homeLogo);
        LinearLayout btnPrivacy =  findViewById(R.id.btnPrivacy);
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeMain.this);
                builder.setTitle("Privacy Policy");
                // The policy is a bundled asset page shown in a WebView, which becomes the dialog
                // body.
                WebView webView = new WebView(HomeMain.this);
                webView.loadUrl("file:///android_asset/policy.html");
                // Loading the URL and returning true keeps every link clicked inside the policy in
                // this WebView instead of passing it to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                builder.setView(webView);
                builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                Constants.callStartApp(HomeMain.this);
            }
        });
        //About us
        LinearLayout btnAbout = findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeMain.this);
                builder.setTitle("About us");
                builder.setCancelable(true);
                // Inflating with a null parent leaves the about layout unattached, so the dialog
                // can take it as its view; the dialog closes on back or an outside tap.
                builder.setView(getLayoutInflater().inflate(R.layout.layout_about, null));
                builder.show();
                Constants.callStartApp(HomeMain.this);
            }
        });
        //Connect Button
        LinearLayout btnConnect =  findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeMain.this, Connect.class));
                Constants.callStartApp(HomeMain.this);
            }
        });
        //More apps here
        LinearLayout btnMoreApps=findViewById(R.id.btnMoreApps);
        btnMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the MORE_APP address to whatever app handles ACTION_VIEW for it; unlike
                // the other buttons, no ad follows.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.MORE_APP)));
            }
        });
        Button btnStart = findViewById(R.id.btnStart);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity runs the captcha task and the reward claim.
                startActivity(new Intent(HomeMain.this, MainActivity.class));
                Constants.callStartApp(HomeMain.this);
            }
        });


    }
}
