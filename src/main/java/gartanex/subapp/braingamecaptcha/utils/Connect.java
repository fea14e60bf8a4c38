/*
 * Login screen for the account. It posts the number, password and app id to the login endpoint,
 * stores the returned email, hash and login flag through SharedPrefManager, and then requests the
 * account's status. When a login is already stored on open, the form is skipped and the status
 * request runs straight away. getStatus builds its query from the stored email and hash and saves
 * the returned work flag in preferences. The login button is hidden while its request is in flight
 * and shown again on either outcome.
 */
package gartanex.subapp.braingamecaptcha.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import gartanex.subapp.braingamecaptcha.Constants;
import gartanex.subapp.braingamecaptcha.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Connect extends AppCompatActivity {

    private EditText accountNumber, accountPass;
    private Button btnConnect;
    private ProgressBar pro;
    private TextView connect_success, connect_status;
    private LinearLayout lyt_cnt_area;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_connect);
        Constants.vpnAlert(this);
        accountNumber = findViewById(R.id.connect_edittext_account);
        accountPass = findViewById(R.id.connect_edittext_pass);
        btnConnect = findViewById(R.id.connect_btn);
        pro = findViewById(R.id.connect_pro);
        connect_success = findViewById(R.id.connect_success);
        connect_status = findViewById(R.id.connect_status);
        lyt_cnt_area = findViewById(R.id.lyt_cnt_area);

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Input is trimmed, so a field holding only spaces counts as empty and is rejected
                // here.
                String getNumber = accountNumber.getText().toString().trim();
                String getPass = accountPass.getText().toString().trim();
                if (getNumber.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Enter Account Number!", Toast.LENGTH_SHORT).show();
                } else if (getPass.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Enter Account Password!", Toast.LENGTH_SHORT).show();
                } else {
                    // connect reads and trims the fields again itself; it does not take these
                    // values.
                    connect();
                }
            }
        });
        // isLoggedIn reads the stored login flag, which is false until a login has been stored.
        if (SharedPrefManager.getInstance(this).isLoggedIn()) {
            lyt_cnt_area.setVisibility(View.GONE);
            connect_success.setVisibility(View.VISIBLE);
            getStatus();
        } else {
            pro.setVisibility(View.GONE);
            connect_success.setVisibility(View.GONE);
            connect_status.setVisibility(View.GONE);
            btnConnect.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows progress and hides the button before sending. Every outcome below reverses both,
     * including a response that fails to parse.
     */
    void connect() {
        final String getNumber = accountNumber.getText().toString().trim();
        final String getPass = accountPass.getText().toString().trim();
        pro.setVisibility(View.VISIBLE);
        btnConnect.setVisibility(View.GONE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.SERVER_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);

                            //if no error in response
                            if (!obj.getBoolean("error")) {

                                //storing the user in shared preferences

                                if (SharedPrefManager.getInstance(getApplicationContext()).userLoginAdd(obj.getString("email"), obj.getString("hash"), obj.getBoolean("login"))) {
                                    // userLoginAdd always returns true, so this block runs
                                    // whenever the response reports no error. If the email, hash
                                    // or login key is missing, a JSONException is thrown first and
                                    // the block is skipped.
                                    lyt_cnt_area.setVisibility(View.GONE);
                                    connect_success.setVisibility(View.VISIBLE);

                                    getStatus();

                                }
                                // Called for every response with no error, after the login is
                                // stored and the status request is queued.
                                Constants.callStartApp(Connect.this);
                            } else {
                                // Shows the server's message when the response reports an error.
                                Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body is only logged. The two lines after the catch still
                            // restore the progress bar and the button.
                            e.printStackTrace();
                        }
                        pro.setVisibility(View.GONE);
                        btnConnect.setVisibility(View.VISIBLE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String concatenation turns the error into text even when it carries no
                        // message.
                        Toast.makeText(Connect.this, "" + error, Toast.LENGTH_LONG).show();
                        pro.setVisibility(View.GONE);
                        btnConnect.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields in the POST body. The password is sent as typed, after
                // trimming.
                params.put("account", getNumber);
                params.put("pass", getPass);
                params.put("app_id", String.valueOf(Constants.APP_ID));
                return params;
            }
        };
        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);
    }

    void getStatus() {
        pro.setVisibility(View.VISIBLE);
        // The URL is the status endpoint, then the "?email=…&hash=…" fragment from
        // getUsernameHash, then "&aid=" and the app id. For example, email a, hash b and app id 3
        // append "?email=a&hash=b&aid=3".
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.SERVER_STATUS + SharedPrefManager.getUsernameHash() + "&aid=" + Constants.APP_ID,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            //converting response to json object
                            JSONObject obj = new JSONObject(response);
                            // The work flag is stored before the message is shown. A response
                            // without "work" throws here and leaves the status text as it was.
                            SharedPrefManager.getInstance(Connect.this).updateWorkStatus(obj.getBoolean("work"));
                            connect_status.setText(obj.getString("message"));
                            connect_status.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs whether or not parsing succeeded.
                        pro.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(Connect.this, "" + error, Toast.LENGTH_LONG).show();
                        pro.setVisibility(View.GONE);
                    }
                });
        RequestHandler.getInstance(this).addToRequestQueue(stringRequest);
    }

    /**
     * Has the single View-argument signature that a layout onClick attribute needs; it only closes
     * the screen.
     */
    public void back(View view) {
        finish();
    }
}
