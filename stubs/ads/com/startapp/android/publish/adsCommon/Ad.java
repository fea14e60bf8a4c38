// Plain stand-in for the StartApp SDK's Ad, handed to the display listener.
package com.startapp.android.publish.adsCommon;

public class Ad {
}
