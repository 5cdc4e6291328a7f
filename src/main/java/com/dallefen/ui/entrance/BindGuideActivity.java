/*
 * Lets a user who signed in with a third-party account choose between registering a new account
 * and binding an existing one. It reads the ThirdAccount, target class and event code from its
 * Intent and closes if the account is missing. Otherwise it forwards all three unchanged, under
 * the same keys, to RegisterActivity or BindActivity.
 */
package com.dallefen.ui.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.model.ThirdAccount;

public class BindGuideActivity extends BaseActivity {

    private static final String TAG = "BindGuideActivity";
    private View register;
    private View bind;
    private AppCompatImageView ivBack;
    private ThirdAccount thirdAccount;
    private int eventCode = INVALID_CODE;
    private Class targetClass;
    /**
     * These keys must match the ones BindActivity reads; both classes declare identical strings.
     */
    public static final int INVALID_CODE = 0;
    public static final String EVENT_CODE = "eventCode";
    public static final String TARGET_CLASS = "targetClass";
    public static final String THIRD_ACCOUNT = "third_account";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bind_guide;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        register = findView(R.id.rlNoAccount);
        bind = findView(R.id.rlHasAccount);
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        if (thirdAccount == null) {
            Log.e(TAG, "第三方帐号信息为null,关闭此界面");
            finish();
        }
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The register and bind paths build identical bundles and differ only in the Activity they
        // start. This screen stays open underneath either one.
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindGuideActivity.this,RegisterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(THIRD_ACCOUNT, thirdAccount);
                bundle.putInt(EVENT_CODE,eventCode);
                bundle.putSerializable(TARGET_CLASS,targetClass);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindGuideActivity.this,BindActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(THIRD_ACCOUNT, thirdAccount);
                bundle.putInt(EVENT_CODE,eventCode);
                bundle.putSerializable(TARGET_CLASS,targetClass);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        // A null Intent closes the screen at once. A null extras bundle leaves thirdAccount null,
        // which processLogic then handles by finishing.
        if (intent == null) {
            finish();
            return;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                thirdAccount = (ThirdAccount) bundle.getSerializable(THIRD_ACCOUNT);
                targetClass = (Class) intent.getSerializableExtra(TARGET_CLASS);
                eventCode = intent.getIntExtra(EVENT_CODE,INVALID_CODE);
            }
        }
    }

}
