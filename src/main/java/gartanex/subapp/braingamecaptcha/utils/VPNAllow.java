/*
 * Checks once, at construction, whether a VPN is connected, and if so shows a dialog whose only
 * button closes it.
 */
package gartanex.subapp.braingamecaptcha.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import gartanex.subapp.braingamecaptcha.Constants;

/**
 * Shows a warning when a VPN is connected; does nothing otherwise.
 */
public class VPNAllow {

    public VPNAllow(Context context) {
        // The check runs only here, so a VPN turned on after this object is built goes unnoticed
        // by it.
        if (Constants.isVPNConnected()) {
            new AlertDialog.Builder(context)
                    .setTitle("VPN Connected")
                    .setMessage("A VPN is connected. Turn it off to use this app.")
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing only dismisses the dialog; the screen underneath is left as
                            // it is.
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
