/*
 * Stand-in for Chaquopy's AndroidPlatform (com.chaquo.python.android): only the constructor
 * StudioActivity calls. The stand-in Python in stubs/ runs the machine's python3 instead.
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {}
}
