/*
 * Does all its work in the constructor. It queues one GET on the shared RequestHandler queue, and
 * when the reply arrives it copies the reply's boolean "work" field into SharedPrefManager. The
 * object keeps no state of its own.
 */
package gartanex.subapp.braingamecaptcha.utils;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import gartanex.subapp.braingamecaptcha.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the work status of the stored login and stores the server's work flag, as
 * Connect.getStatus does.
 */
public class AccountStatus {

    public AccountStatus(final Context context) {
        // The URL is SERVER_STATUS followed directly by the stored username hash, then "&aid=" and
        // the app id, so SERVER_STATUS has to end exactly where the hash belongs.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Constants.SERVER_STATUS + SharedPrefManager.getUsernameHash() + "&aid=" + Constants.APP_ID,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Volley calls this on the main thread. A reply without a boolean
                            // "work" field throws JSONException, which is only printed, so the
                            // stored flag keeps its old value.
                            SharedPrefManager.getInstance(context).updateWorkStatus(obj.getBoolean("work"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP failures only show the error's text in a short toast;
                        // nothing is stored.
                        Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
                    }
                });
        RequestHandler.getInstance(context).addToRequestQueue(stringRequest);
    }
}
