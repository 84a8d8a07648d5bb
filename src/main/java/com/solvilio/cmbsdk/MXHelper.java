package com.solvilio.cmbsdk;

import android.content.Context;

/**
 * Names of the MX Connect app, whose service the MX connector binds.
 */
class MXHelper {
    /** The application id of the MX Connect app (its actions and service live under it). */
    static String getMXConnectApplicationId(Context context) {
        // The context is not used; the id is fixed.
        return "com.solvilio.mxconnect";
    }
}
