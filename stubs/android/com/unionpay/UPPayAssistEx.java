// Stand-in for the UnionPay payment plugin: starts UPPayStandInActivity for a result
// (request code 10), which always answers unpaid ("pay_result" = "cancel").
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

public class UPPayAssistEx {
    private static final int REQUEST_CODE = 10;

    private UPPayAssistEx() {
    }

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        return start(activity, tn, mode, null);
    }

    public static int startSEPay(Activity activity, String spId, String sysProvider, String tn,
            String mode, String seType) {
        return start(activity, tn, mode, seType);
    }

    private static int start(Activity activity, String tn, String mode, String seType) {
        Intent intent = new Intent(activity, UPPayStandInActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        if (seType != null) intent.putExtra("seType", seType);
        activity.startActivityForResult(intent, REQUEST_CODE);
        // Always 0 here, with no plugin check, whereas the UnionPay plugin can also report a
        // missing or outdated plugin.
        return 0;
    }
}
