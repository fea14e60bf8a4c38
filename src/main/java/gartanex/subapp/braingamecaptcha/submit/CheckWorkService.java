/*
 * Shows a floating panel over other apps with the current time, a random placeholder number and a
 * 200 second countdown. onCreate builds and attaches the panel once. Each onStartCommand reads the
 * SUB_TOKEN and SUB_ADS extras and starts a fresh countdown. When the countdown ends, the real
 * token replaces the placeholder and the status text becomes a button that stops the service and
 * opens AppSubmission with the token, stored user and ads value. onDestroy cancels the countdown
 * and detaches the panel.
 */
package gartanex.subapp.braingamecaptcha.submit;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import gartanex.subapp.braingamecaptcha.R;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;

public class CheckWorkService extends Service {


    /**
     * Tag used for every log line this service writes.
     */
    private String TAG_SERVICE = "ViewService89";
    private TextView tvToken, tvStatus;
    private String user;
    private int tokenID, ads;
    private WindowManager mWindowManager;
    private View mFloatingView;
    private CountDownTimer counterTimer;
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG_SERVICE, "onBind: ");
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_SERVICE, "onCreate: ");
        // Inflated with a null parent because the window manager becomes its parent in addView,
        // not a view hierarchy.
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_install_view, null);

        //TYPE_APPLICATION_OVERLAY for Android O and up, TYPE_SYSTEM_ALERT below
        final WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        //Specify the VIEW position
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;

        //Initial Position of VIEW if not by Gravity
        params.x = 0;
        // With BOTTOM gravity, y is an offset up from the bottom edge, so the panel sits 150
        // pixels above it.
        params.y = 150;

        //Add the VIEW to the Service Window
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (mWindowManager != null) {
            // Both overlay window types need the app to hold the permission to draw over other
            // apps.
            mWindowManager.addView(mFloatingView, params);
        } else {
            Toast.makeText(this, "mWindowManager is null", Toast.LENGTH_SHORT).show();
        }

        tvToken = mFloatingView.findViewById(R.id.widToken);
        tvStatus = mFloatingView.findViewById(R.id.widStatus);
        TextView tvDate = mFloatingView.findViewById(R.id.widDate);

        Date currentTime = new Date();
        // Formats day/month followed by 12-hour time with an AM/PM marker, in the Asia/Dhaka zone
        // whatever the device zone is.
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("dd/MM hh:mm aa");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));
        tvDate.setText(df.format(currentTime));

        // Read here so it is ready for the AppSubmission intent. getMobile relies on
        // SharedPrefManager.getInstance having already run.
        user = SharedPrefManager.getMobile();

        Random r = new Random();
        // nextInt(99951) yields 0 to 99950, so the placeholder shown lies between 50 and 100000
        // until the countdown replaces it with the real token.
        tvToken.setText(String.valueOf(r.nextInt(99951) + 50));

        TextView btnCancel = mFloatingView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service runs onDestroy, which removes the panel.
                stopSelf();
            }
        });

        Log.d(TAG_SERVICE, "onCreateEnd: ");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 569010 is the fallback for both extras when the starting intent lacks them.
        tokenID = intent.getIntExtra("SUB_TOKEN", 569010);
        ads = intent.getIntExtra("SUB_ADS", 569010);
        // A second start replaces the running countdown instead of leaving it to run on.
        if (counterTimer != null) counterTimer.cancel();
        // 200000 ms with a tick every 1000 ms shows roughly 200 down to 1 seconds remaining.
        counterTimer = new CountDownTimer(200000L, 1000) {

            public void onTick(long millisUntilFinished) {
                // Integer division turns, for example, 199400 ms left into "199".
                tvStatus.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                tvToken.setText(String.valueOf(tokenID));
                tvStatus.setText("Next Step");
                tvStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel is torn down through onDestroy, while the token, user and ads
                        // values are handed to AppSubmission as extras.
                        stopSelf();
                        Intent currentIntent = new Intent(CheckWorkService.this, AppSubmission.class);
                        // NEW_TASK is required because a service has no activity task of its own
                        // to start an activity in.
                        currentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentIntent.putExtra("S_TOKEN", tokenID);
                        currentIntent.putExtra("S_USER", user);
                        currentIntent.putExtra("S_ADS", ads);
                        startActivity(currentIntent);
                        Log.d(TAG_SERVICE, "goingToUpload999: ");
                    }
                });
            }

        }.start();

        Log.d(TAG_SERVICE, "onStartCommand: "+tokenID);
        // START_REDELIVER_INTENT asks the system to recreate the service if it is killed and to
        // hand the last intent, with its token, to onStartCommand again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks and the finish callback, which would otherwise keep updating the
        // panel after the service ends.
        counterTimer.cancel();
        Log.d(TAG_SERVICE, "onDestroy: ");
        if (mFloatingView != null) mWindowManager.removeView(mFloatingView);
    }


}
