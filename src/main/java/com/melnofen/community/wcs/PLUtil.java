/*
 * Forwards alert dialog builder requests to the common PLUtil of the same name.
 */
package com.melnofen.community.wcs;

import android.app.AlertDialog;
import android.content.Context;

public class PLUtil {
    public static AlertDialog.Builder getAlertDialogBuilder(Context context) {
        return net.dorrilin.common.PLUtil.getAlertDialogBuilder(context);
    }
}
