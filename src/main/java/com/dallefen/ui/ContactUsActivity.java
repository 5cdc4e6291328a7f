/*
 * Shows the static activity_contact_us layout and wires only its back arrow, which finishes the
 * screen. The extra-parameter, setup and logic hooks of BaseActivity are left empty, so nothing is
 * loaded at run time.
 */
package com.dallefen.ui;

import android.view.View;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;

/**
 * 联系我们：标题及联系方式文字（来自字符串资源）
 */
public class ContactUsActivity extends BaseActivity {

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_us;
    }

    @Override
    protected void initUIComponent() {

    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {
        findView(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
