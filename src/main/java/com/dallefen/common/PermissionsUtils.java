package com.dallefen.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 权限管理类
 */
public class PermissionsUtils {

    /**
     * 判断是否缺少权限
     */
    public static boolean lacksPermissions(Context context, String... permissions) {
        // Returns true at the first denied permission. An empty list returns false.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }
    /**
     * 请求权限前是否弹窗说明
     */
    public static boolean hasDelayAllPermissions(Activity activity, String... permissions) {
        int size=0;
        for (String permission : permissions) {
            // Counts the permissions for which the system advises showing a rationale and that are
            // still not granted. The result is true if there is at least one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
               if (ContextCompat.checkSelfPermission(activity, permission)!= PackageManager.PERMISSION_GRANTED){
                   size++;
               }
            }
        }
        return size!=0;
    }

    /**
     * 申请权限
     */
    public static void requestPermissions(Context context, String... permissions) {
        // The context must be an Activity, otherwise the cast throws ClassCastException. Results
        // come back to the activity with request code 1000.
        ActivityCompat.requestPermissions(((Activity) context), permissions, 1000);
    }

}
