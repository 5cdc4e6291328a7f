// Stand-in for the UnionPay payment plugin: the "payment" screen. It answers at once with
// RESULT_OK and extra "pay_result" = "cancel" (never paid), then finishes.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayStandInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        finish();
    }
}
