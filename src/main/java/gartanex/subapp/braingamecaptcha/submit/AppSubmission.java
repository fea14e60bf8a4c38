/*
 * Lets the user pick a screenshot from the gallery and post it as a multipart form to the claim
 * endpoint. The form also carries the session's token, user and ads value, plus the stored capture
 * position and timestamp. CheckWorkService starts this screen with the S_TOKEN, S_USER and S_ADS
 * extras, and onCreate reads them. The image picker fills screenshotGet through onActivityResult,
 * and the upload button sends nothing until that field is set. A successful claim resets the
 * stored capture position to 0 but keeps its timestamp, clears the work flag, and turns the upload
 * button into a link back to HomeMain.
 */
package gartanex.subapp.braingamecaptcha.submit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import gartanex.subapp.braingamecaptcha.Constants;
import gartanex.subapp.braingamecaptcha.HomeMain;
import gartanex.subapp.braingamecaptcha.R;
import gartanex.subapp.braingamecaptcha.utils.RequestHandler;
import gartanex.subapp.braingamecaptcha.utils.SharedPrefManager;
import gartanex.subapp.braingamecaptcha.utils.VolleyMultipartRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSubmission extends AppCompatActivity {


    /**
     * Extras from the starting intent, all sent in getParams. tokenID defaults to 0 and ads to
     * 45645 when the extra is absent.
     */
    private String user;
    private int tokenID, ads;
    private Button btnUploadYTSshot;
    private ImageView upload;
    /**
     * Holds the last image decoded from the picker. It is null until a pick succeeds and becomes
     * null again after a failed decode.
     */
    private Bitmap screenshotGet;
    private ProgressBar proLoad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_install_submit);
        upload = findViewById(R.id.imgUploadImage);
        proLoad = findViewById(R.id.pro_viewServiceOfYoutube);
        tokenID = getIntent().getIntExtra("S_TOKEN", 0);
        user = getIntent().getStringExtra("S_USER");
        ads = getIntent().getIntExtra("S_ADS", 45645);
        btnUploadYTSshot = findViewById(R.id.btnUploadYTSshot);
        btnUploadYTSshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until onActivityResult has decoded an image there is nothing to send, so the
                // user is only prompted.
                if (screenshotGet != null) {
                    uploadBitmap(screenshotGet);
                } else {
                    Toast.makeText(AppSubmission.this, "Select Screenshot!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 100 links the picker's result to the check at the top of
                // onActivityResult.
                startActivityForResult(Intent.createChooser(intent, "Select Screenshot!"), 100);
            }
        });
    }


    /**
     * Builds the multipart POST and queues it. The reply arrives later on the listeners below, and
     * both the success and error paths hide the progress bar and re-enable the button.
     */
    private void uploadBitmap(final Bitmap bitmap) {
        proLoad.setVisibility(View.VISIBLE);
        // The button waits for the reply, so a second tap cannot claim the token again.
        btnUploadYTSshot.setEnabled(false);
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, Constants.SERVER_CLAIM_SESSION,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {

                            // Expects a JSON body with an "error" boolean and a "message" string.
                            // A body that is not JSON, or that lacks either key, lands in the
                            // JSONException branch.
                            JSONObject obj = new JSONObject(new String(response.data));
                            Log.d("6565", "" + response);
                            if (!obj.getBoolean("error")) {
                                // Position 0 with status true resets the stored capture position
                                // but keeps the stored timestamp, because updateCapPos only writes
                                // the timestamp when status is false.
                                SharedPrefManager.getInstance(AppSubmission.this).updateCapPos(0, true);
                                SharedPrefManager.getInstance(AppSubmission.this).updateWorkStatus(false);
                                btnUploadYTSshot.setText("Go Dashboard");
                                // Swapping the listener means later taps no longer upload. Instead
                                // they open HomeMain with the task cleared, so pressing back does
                                // not return here.
                                btnUploadYTSshot.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(AppSubmission.this, HomeMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                    }
                                });
                                Toast.makeText(AppSubmission.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AppSubmission.this, obj.getString("message"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The toast text is the exception message prefixed with "s".
                            Toast.makeText(getApplicationContext(), "s" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        proLoad.setVisibility(View.GONE);
                        // Runs after both branches and after the catch, so the button comes back
                        // whether or not the claim succeeded. After a success it is the dashboard
                        // button.
                        btnUploadYTSshot.setEnabled(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        proLoad.setVisibility(View.GONE);
                        btnUploadYTSshot.setEnabled(true);
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The field names must match what the server expects; for example, user "x" and
                // token 12 are sent as user=x and token=12. hash is read decoded from preferences,
                // imp is the stored capture position (0 when none is stored) and lwt is the stored
                // timestamp string.
                params.put("user", user);
                params.put("hash", SharedPrefManager.getUserHash());
                params.put("token", String.valueOf(tokenID));
                params.put("apd", String.valueOf(Constants.APP_ID));
                params.put("ads", String.valueOf(ads));
                params.put("imp", String.valueOf(SharedPrefManager.getInstance(AppSubmission.this).getCapPos()));
                params.put("lwt", SharedPrefManager.getInstance(AppSubmission.this).getToyotaTD());
                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // With user "x" and token 12, the file part is named "sub_sfu_sshot_x_12.jpeg".
                String imagename = "sub_sfu_sshot_" + user + "_" + tokenID;
                if (bitmap != null) {
                    params.put("sshot", new DataPart(imagename + ".jpeg", getFileDataFromDrawable(bitmap)));
                }
                return params;
            }
        };
        RequestHandler.getInstance(getApplicationContext()).addToRequestQueue(volleyMultipartRequest);
    }

    private byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 30 to keep the upload small. The whole image is held in
        // memory as one byte array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a missing intent are ignored, and the
        // previous pick stays in place.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri filePath = data.getData();
            try {
                screenshotGet = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                upload.setImageBitmap(screenshotGet);
            } catch (IOException e) {
                // If decoding fails, any earlier screenshot is dropped, so it cannot be uploaded in
                // place of the one just picked.
                screenshotGet = null;
                e.printStackTrace();
                Toast.makeText(AppSubmission.this, "Select Screenshot!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
