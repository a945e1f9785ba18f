// Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform (see ../Python.java).
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    /**
     * The context is ignored in this stub; Chaquopy's AndroidPlatform keeps and uses it.
     */
    public AndroidPlatform(final Context context) {
    }
}
