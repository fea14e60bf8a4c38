/*
 * Runs the captcha task. The user types the shown number; a match disables the button and shows an
 * interstitial from the network stored in SharedPrefManager. If that network fails, the other one
 * is tried once. When the ad ends, a 12-second CountDownTimer runs. Its onFinish draws a new code
 * and, for a logged-in user with work status set, counts one solved captcha and saves it. Once
 * cap_pos reaches cap_target, the button asks for a claim. Claiming fetches an install-ad network
 * and token from the server, shows that ad, and passes the token to CheckWorkService. StartApp
 * reports on an ad click and Unity when the ad starts.
 */
package gartanex.subapp.braingamecaptcha;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Random;

import gartanex.subapp.braingamecaptcha.submit.CheckWorkService;
import gartanex.subapp.braingamecaptcha.utils.AccountStatus;
import gartanex.subapp.braingamecaptcha.utils.RequestHandler;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private StartAppAd startAppAd;
    private TextView tvRandomCode;
    private EditText etCaptchaBox;
    private CountDownTimer timer;
    private Button btnSubmitCaptcha;
    private Random random;
    /**
     * The code currently shown in tvRandomCode; a submit compares the trimmed input with its
     * decimal string.
     */
    private int randomNumber;

    // Account status and session
    private int cap_pos = 0;
    /**
     * Number of solved captchas needed before a claim. The 4 only holds until onCreate replaces it
     * for a logged-in user with work status set.
     */
    private int cap_target = 4;

    private ProgressBar homePro;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppAd.disableAutoInterstitial();
        setContentView(R.layout.activity_main);
        startAppAd = new StartAppAd(this);
        tvRandomCode = findViewById(R.id.tvRandomCode);
        etCaptchaBox = findViewById(R.id.etCaptchaBox);
        btnSubmitCaptcha = findViewById(R.id.btnSubmitCaptcha);
        homePro = findViewById(R.id.homePro);
        random = new Random();
        // nextInt(90001) + 10000 gives a value from 10000 to 100000 inclusive; for example,
        // nextInt returning 42 yields 10042.
        randomNumber = (random.nextInt((100000 - 10000) + 1) + 10000);
        tvRandomCode.setText(String.valueOf(randomNumber));
        //workData from offline
        if (SharedPrefManager.getInstance(this).isLoggedIn() && SharedPrefManager.getInstance(this).getWorkStatus()) {
            // get status and open_captcha
            new AccountStatus(this);
            // Restores the count that capSuc stored, so progress continues across restarts.
            cap_pos = SharedPrefManager.getInstance(this).getCapPos();
            // The target comes from a string decoded by SharedPrefManager.baseDecode;
            // Integer.parseInt throws NumberFormatException if the decoded text is not an integer.
            cap_target = Integer.parseInt(SharedPrefManager.baseDecode("MTU="));
            btnSubmitCaptcha.setText(cap_pos +"/"+ cap_target);
            if (cap_pos >= cap_target) {
                btnSubmitCaptcha.setText("Claim Reward");

            } else {
                btnSubmitCaptcha.setText(cap_pos +"/"+ cap_target);
            }

        } else {

            // Without work status, cap_pos stays 0 and cap_target stays 4. Every click then takes
            // the captcha path and never reaches the claim dialog.
            btnSubmitCaptcha.setText("Submit");


        }
        //Call Timer
        timer = new CountDownTimer(12000, 1000) {
            @Override
            public void onTick(long l) {
                btnSubmitCaptcha.setEnabled(false);
                btnSubmitCaptcha.setText(l / 1000 + "");

            }

            @Override
            public void onFinish() {
                // A new code appears only after the wait. capSuc must run before checkClaim so
                // that the check sees the incremented count.
                loadCaptcha();if (SharedPrefManager.getInstance(MainActivity.this).isLoggedIn() && SharedPrefManager.getInstance(MainActivity.this).getWorkStatus()) {
                    capSuc();checkClaim();
                }

            }
        };


        //Submit Button Clicked
        btnSubmitCaptcha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the count is complete, a click opens the claim dialog instead of checking
                // the typed code.
                if (cap_pos >= cap_target) {
                    callClaimState();

                } else {
                    String captcha = etCaptchaBox.getText().toString().trim();
                    if (captcha.isEmpty()) {
                        setError("Captcha Is Empty!");
                    } else {
                        // The input must equal the code's decimal string exactly. A match disables
                        // the button so it cannot be clicked again while the ad loads; the ad
                        // listeners re-enable it or start the timer.
                        if (captcha.equals(String.valueOf(randomNumber))) {
                            btnSubmitCaptcha.setEnabled(false);
                            callAdsNow();
                        } else {
                            setError("Captcha Not Matched! -Retry");
                            // A single space rather than empty text; trim() on the next submit
                            // turns it back into an empty string, which triggers the empty-captcha
                            // error.
                            etCaptchaBox.setText(" ");
                            etCaptchaBox.setHint("Captcha Not Matched!");
                            btnSubmitCaptcha.setEnabled(true);

                        }
                    }
                }
            }
        });
        // Runs on every create. On API 23 and above, a missing overlay permission brings up a
        // dialog that cannot be cancelled.
        checkOverlayPermission();
    }

    /**
     * Below API 23 the overlay permission is granted at install, so nothing is checked.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("App Need Draw Over Other Apps Permission");
                builder.setCancelable(false);
                builder.setPositiveButton("Allow Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        // 302 is the request code that onActivityResult matches.
                        startActivityForResult(intent, 302);
                    }
                });
                builder.show();


            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 302) {

            if (!Settings.canDrawOverlays(this)) {
                Log.d("Display OverLay", "Permission Need");
                Toast.makeText(MainActivity.this, "Display Over Permission Need", Toast.LENGTH_SHORT).show();
                // Showing the dialog again repeats the prompt after each return until the
                // permission is granted.
                checkOverlayPermission();

            } else {
                Log.d("Display OverLay", "Permission Granted");

            }

        }
    }

        private void startClaimSession() {
        // The hash is appended straight after the endpoint, followed by the app id as apd. A reply
        // with error true shows the server message; otherwise its ads and token fields pick the
        // install ad.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.SERVER_START_CLAIM_SESSION+SharedPrefManager.getUsernameHash()+"&apd="+Constants.APP_ID,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            boolean error = obj.getBoolean("error");
                            if (error) {
                                SweetAlertDialog pDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);
                                pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
                                pDialog.setTitleText(" ");
                                pDialog.setContentText(obj.getString("message"));
                                pDialog.setCancelable(true);
                                pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sDialog) {
                                        sDialog.dismissWithAnimation();
                                    }
                                });

                                pDialog.show();
                            } else {
                                //show the install ad for the returned ad network and token
                                int add_call_pos = obj.getInt("ads");
                                // getInt throws JSONException if a field is missing or not a
                                // number; the catch only prints it, so no ad is shown.
                                int add_token = obj.getInt("token");
                                callInstallAds(add_call_pos, add_token);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or HTTP failure only shows a toast; the claim can be retried
                        // from the button.
                        Toast.makeText(MainActivity.this, "Something Went Wrong!", Toast.LENGTH_SHORT).show();
                    }
                });
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);

    }

    /**
     * Maps the server's ads value to a network: 1 is StartApp and 2 is Unity. Both are
     * install-state calls with the timer flag set. Any other value shows no ad.
     */
    private void callInstallAds(int add_call_pos, int token) {

        switch (add_call_pos) {
            case 1:
                callStartApp(false, true, token, true);
                Log.d("installAds", "StartApp: "+add_call_pos);
                break;
            case 2: loadUnityAds(false,true,token,true);
                Log.d("installAds", "Unity: "+add_call_pos);
                break;
        }
    }

    /**
     * The ads extra tags the reporting network as received here: callers pass 1 for a StartApp
     * click and 3 for a Unity start.
     */
    void callInstallState(int token, int ads) {
        //Hand the pending install state to the background service
        Intent startServiceState = new Intent(this, CheckWorkService.class);
        startServiceState.putExtra("SUB_TOKEN", token);
        startServiceState.putExtra("SUB_ADS", ads);
        startService(startServiceState);
    }


    /**
     * The network comes from SharedPrefManager.get_interState, which the listeners set to the last
     * network that displayed a normal ad: 1 is StartApp, 2 is Unity. Any other value starts no ad.
     */
    private void callAdsNow() {
        homePro.setVisibility(View.VISIBLE);
        int get_add_call_pos = SharedPrefManager.get_interState();
        switch (get_add_call_pos){
            case 1:
                callStartApp(true,false,0,true);
                Log.d("FullScreenGlobal", "StartApp: "+get_add_call_pos);

                break;
            case 2: loadUnityAds(true,false,0,true);
                Log.d("FullScreenGlobal", "Unity: "+get_add_call_pos);
                break;
        }
    }

    //Ask Claim
    private void callClaimState() {
        // Shows the claim layout in a cancelable dialog. Only its Get Reward button starts the
        // server claim, and it dismisses the dialog first.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(true);
        View mView = getLayoutInflater().inflate(R.layout.layout_claim_reward, null);
        alertDialog.setView(mView);
        AlertDialog dialog = alertDialog.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        Button btnGetReward = mView.findViewById(R.id.btnGetReward);
        btnGetReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startClaimSession();
            }
        });

    }

    private void loadCaptcha() {
        // Uses the same 10000 to 100000 range as onCreate and re-enables the button that the
        // countdown disabled.
        randomNumber = random.nextInt((100000 - 10000) + 1) + 10000;
        tvRandomCode.setText(String.valueOf(randomNumber));
        btnSubmitCaptcha.setEnabled(true);
        etCaptchaBox.setText(" ");

    }

    /**
     * When the target is reached, the button's listener is replaced so later clicks go straight to
     * callClaimState; below the target, the button shows the running count.
     */
    void checkClaim() {
        if (cap_pos >= cap_target) {
            btnSubmitCaptcha.setText("Claim Reward");
            btnSubmitCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callClaimState();
                }
            });

        } else {
            btnSubmitCaptcha.setText(cap_pos +"/"+ cap_target);
        }
    }
    /**
     * Adds one solved captcha and stores the new count through SharedPrefManager.updateCapPos;
     * onCreate reads it back with getCapPos.
     */
    void capSuc(){
        cap_pos++;
        btnSubmitCaptcha.setText(cap_pos +"/"+ cap_target);
        SharedPrefManager.getInstance(MainActivity.this)
                .updateCapPos(cap_pos,false);

    }

    void setError(String error) {
        Toast.makeText(MainActivity.this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling keeps onFinish from updating views and the stored count after the activity is
        // gone.
        timer.cancel();
        // Unity keeps its listener globally; clearing it lets go of this activity and its views.
        UnityAds.setListener(null);

    }
    @Override
    protected void onResume() {
        // Each time a logged-in user returns to this screen, Constants.vpnAlert runs again.
        super.onResume();
        if(SharedPrefManager.getInstance(this).isLoggedIn()){
            Constants.vpnAlert(MainActivity.this);
        }

    }


    /**
     * isNormalAdsCall lets a failed StartApp ad fall back to Unity. installStateCheck makes a
     * click report the token to CheckWorkService and keeps the display from overwriting the stored
     * network. isTimerStart starts the countdown when the ad is hidden.
     */
    private void callStartApp(boolean isNormalAdsCall, boolean installStateCheck, final int token, final boolean isTimerStart) {
        Log.d("adsCalled", "startApp");
        startAppAd.showAd(new AdDisplayListener() {
            @Override
            public void adHidden(Ad ad) {
                if (isTimerStart) timer.start();
                Log.d("startApp", "adHidden: ");
            }

            @Override
            public void adDisplayed(Ad ad) {
                // Only normal interstitials record StartApp (1) as the network for the next
                // callAdsNow.
                if (!installStateCheck) SharedPrefManager.update_inter_state(1);
                homePro.setVisibility(View.GONE);
                Log.d("startApp", "adDisplayed: ");
            }

            @Override
            public void adClicked(Ad ad) {
                if (installStateCheck) callInstallState(token, 1);

                Log.d("startApp", "adClicked: ");
            }

            @Override
            public void adNotDisplayed(Ad ad) {
                if (isNormalAdsCall) {
                    // The fallback passes isNormalAdsCall false, so a second failure in Unity ends
                    // with a toast instead of bouncing back here.
                    loadUnityAds(false, false, 0, isTimerStart);
                } else {
                    Toast.makeText(MainActivity.this, "No Ads Found!", Toast.LENGTH_SHORT).show();
                    homePro.setVisibility(View.GONE);
                }
                Log.d("startApp", "adNotDisplayed: ");
                // Re-enables the button so the user can submit again after a failed ad.
                btnSubmitCaptcha.setEnabled(true);
            }
        });
    }

    /**
     * Unity holds one global listener, so each call replaces the previous one; only the latest
     * call's flags apply to later callbacks.
     */
    private void loadUnityAds(final boolean isNormalAdsCall, final boolean installStateCheck, final int token, final boolean isTimerStart) {
        Log.d("adsCalled", "onUnityAds");
        UnityAds.setListener(new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
                Log.d("unityAds", "onUnityAdsReady: ");
            }

            @Override
            public void onUnityAdsStart(String s) {
                homePro.setVisibility(View.GONE);
                // Install ads report when the ad starts, with network tag 3, whereas StartApp
                // reports only on a click.
                if (installStateCheck) callInstallState(token, 3);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                // COMPLETED starts the timer whatever isTimerStart is, SKIPPED starts it only when
                // the flag is set, and ERROR only re-enables the button. Only the first two record
                // Unity (2) for normal calls.
                if (finishState == UnityAds.FinishState.COMPLETED) {
                    if (!installStateCheck) SharedPrefManager.update_inter_state(2);

                    Log.d("unityAds", "onUnityAdsFinish: completed ");
                     timer.start();
                } else if (finishState == UnityAds.FinishState.SKIPPED) {
                    if (!installStateCheck) SharedPrefManager.update_inter_state(2);
                    Log.d("unityAds", "onUnityAdsFinish: skipped");
                    if (isTimerStart) timer.start();
                } else if (finishState == UnityAds.FinishState.ERROR) {
                    btnSubmitCaptcha.setEnabled(true);

                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
                if (isNormalAdsCall) {
                    // As with StartApp, a normal call gets one fallback with isNormalAdsCall
                    // false, so errors cannot alternate between the networks.
                    callStartApp(false, false, 0, isTimerStart);
                } else {
                    Toast.makeText(MainActivity.this, "No Ads Found!", Toast.LENGTH_SHORT).show();
                }
                Log.d("unityAds", "onUnityAdsError: " + unityAdsError);
                btnSubmitCaptcha.setEnabled(true);

            }
        });

        // "rewardedVideo" is the placement id used for every Unity ad here. If it is not ready,
        // a normal call falls back to StartApp, as on an error.
        if (UnityAds.isReady("rewardedVideo")) {
            // Shown on this activity; the outcome arrives through the listener set above.
            UnityAds.show(this, "rewardedVideo");

        } else {
            Log.d("unityAds", "noads33: ");
            if (isNormalAdsCall) {
                callStartApp(false, false, 0, isTimerStart);
            } else {
                Toast.makeText(MainActivity.this, "No Ads Found!", Toast.LENGTH_SHORT).show();
                // Unlike the fallback path, a non-normal call ends here, so it hides the progress
                // bar and re-enables the button itself.
                homePro.setVisibility(View.GONE);
                btnSubmitCaptcha.setEnabled(true);
            }
        }

    }
}
