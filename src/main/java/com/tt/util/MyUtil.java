package com.tt.util;

import android.content.Context;

import com.tt.SkEgn;

import java.io.File;

public class MyUtil {
    /**
     * The file name looked for in the external files folder.
     */
    public static final String PROVISION_FILE_NAME = "skegn.provision";

    /**
     * Only checks that the file exists; its content is not read.
     */
    public static boolean isExistsProvisionFileInDD(Context context) {
        return new File(context.getExternalFilesDir(null), PROVISION_FILE_NAME).exists();
    }

    /**
     * Asks the licence issuer, through the engine library, for a serial number and a Base64
     * provision for the appKey/secretKey in request, and returns its JSON answer as text.
     */
    public static String getSerialNumber(Context context, String request) {
        return SkEgn.skegn_get_serial_number(request, context);
    }
}
