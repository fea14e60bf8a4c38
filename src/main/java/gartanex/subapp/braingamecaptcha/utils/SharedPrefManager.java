/*
 * Keeps account and task state in one private preferences file: the login email, hash and flag, a
 * capture position, a timestamp, a work flag and an inter state. The email, hash, position and
 * timestamp are written Base64-encoded and decoded when read; the flags and the inter state are
 * stored as plain booleans and ints. getInstance puts the context in a static field that every
 * method reads, static or not, so it must run before any of them.
 */
package gartanex.subapp.braingamecaptcha.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SharedPrefManager {

    /**
     * Every method opens this file in MODE_PRIVATE.
     */
    private static final String SHARED_PREF_NAME = "Shared1";

    private static final String KEY_MOBILE = "we5w5e";
    private static final String KEY_USER_HASH = "sds4f";
    private static final String KEY_CAP_POS = "swsw4f4";

    private static final String KEY_INTER_STATE = "idkifidi";
    /**
     * Static, and set only when the instance is first created. Later getInstance calls with other
     * contexts do not replace it.
     */
    private static Context mCtx;
    private static SharedPrefManager mInstance;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    public static synchronized SharedPrefManager getInstance(Context context) {
        // Only the first call creates the instance, so the first context passed is kept for the
        // life of the process. synchronized stops two threads from each creating one.
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }


    //stores the login details
    public boolean userLoginAdd(String email, String hash, boolean login) {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // The email is stored under KEY_MOBILE, which is the value getMobile returns.
        editor.putString(KEY_MOBILE, baseEncode(email));
        editor.putString(KEY_USER_HASH, baseEncode(hash));
        editor.putBoolean("LGOG", login);

        editor.apply();
        // Returns true unconditionally. apply writes to disk in the background, but reads in this
        // process see the new values immediately.
        return true;
    }


    public boolean isLoggedIn() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Stays false until userLoginAdd has stored a flag.
        return sharedPreferences.getBoolean("LGOG", false);
    }

    public static String getMobile() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns the decoded email that userLoginAdd stored.
        return baseDecode(sharedPreferences.getString(KEY_MOBILE, null));
    }


    public static String getUserHash() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return baseDecode(sharedPreferences.getString(KEY_USER_HASH, null));
    }

    public static String getUsernameHash() {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String email = baseDecode(sharedPreferences.getString(KEY_MOBILE, null));
        String hash = baseDecode(sharedPreferences.getString(KEY_USER_HASH, null));
        // Returns a query fragment, e.g. email "a" and hash "b" give "?email=a&hash=b". Both values
        // are URL-encoded, so a "+" or "&" in them reaches the server unchanged.
        return "?email=" + Uri.encode(email) + "&hash=" + Uri.encode(hash);
    }

    public void updateCapPos(int capPos, boolean status){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Date currentTime = new Date();
        @SuppressLint("SimpleDateFormat") DateFormat df = new SimpleDateFormat("dd/MM hh:mm aa");
        df.setTimeZone(TimeZone.getTimeZone("Asia/Dhaka"));

        // The position is stored as Base64 text; for example, 3 is stored as the encoding of "3",
        // and getCapPos parses it back to an int.
        editor.putString(KEY_CAP_POS, baseEncode(String.valueOf(capPos)));
        // With status false, the current Asia/Dhaka time is stored as the timestamp as well. With
        // status true, only the position changes.
        if(!status){
            editor.putString("TOYOTATD", baseEncode(df.format(currentTime)));
        }
        editor.apply();
    }
    public int getCapPos() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no position has been stored, before any decoding or parsing.
        if(sharedPreferences.getString(KEY_CAP_POS, null) == null){
            return 0;
        }
        // The key is written only by updateCapPos, which stores an int's decimal text, so the
        // decoded value parses.
        return Integer.parseInt(baseDecode(sharedPreferences.getString(KEY_CAP_POS, null)));
    }
    public String getToyotaTD() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns the decoded timestamp from the last updateCapPos call made with status false.
        return baseDecode(sharedPreferences.getString("TOYOTATD", null));
    }
    public void updateWorkStatus(boolean status){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as a plain boolean, not encoded. getWorkStatus returns false until it is first
        // written.
        editor.putBoolean("WOKIE", status);
        editor.apply();
    }
    public boolean getWorkStatus() {
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("WOKIE", false);
    }

    /**
     * Swaps 1 and 2 and stores any other id unchanged: passing 1 stores 2, passing 2 stores 1,
     * passing 5 stores 5. Passing in the current state therefore flips it between 1 and 2.
     */
    public static void update_inter_state(int id) {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int i = id;
        switch (id) {
            case 1:
                i = 2;
                break;
            case 2:
                i = 1;
                break;

        }
        Log.d("store_interImpression", "BANNER_STATE: " + i);
        editor.putInt("KEY_INTER_STATE", i);
        editor.apply();
    }

    public static int get_interState() {

        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns 1 when nothing has been stored yet.
        return sharedPreferences.getInt("KEY_INTER_STATE", 1);
    }

    public static String baseEncode(String value) {
        byte[] data = new byte[0];
        // Both branches produce UTF-8 bytes; the first uses the constant charset, which avoids the
        // checked exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            data = value.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                data = value.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Base64.DEFAULT ends the output with a line break. Decoding with DEFAULT ignores it, so
        // the round trip returns the original text.
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static String baseDecode(String value) {
        byte[] data = Base64.decode(value, Base64.DEFAULT);
        // new String uses the platform default charset, which is UTF-8 on Android and so matches
        // baseEncode.
        return new String(data);
    }
}
