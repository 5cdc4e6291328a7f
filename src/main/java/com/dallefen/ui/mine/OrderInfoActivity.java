/*
 * Hosts a WebFragment under a toolbar and points it at the URL and query arguments from the launch
 * intent. The toolbar is made visible only when a non-empty title extra is given. When a new
 * intent arrives, onNewIntent takes its non-empty URL and query arguments and sets the reload
 * flag, and onResume then reloads the fragment once. The fragment is found by its class-name tag,
 * so an existing instance is reused instead of a second one being added.
 */
package com.dallefen.ui.mine;

import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.View;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.ui.WebFragment;

public class OrderInfoActivity extends BaseActivity {

    private View toolbar;
    private AppCompatImageView ivBack;
    private AppCompatTextView tvTitle;

    private WebFragment webFragment;
    public static String URL="url";
    public static final String TITLE="title";
    public static final String QUERY_ARGS="query_args";
    /**
     * Overwritten in getExtraParams by the launch extra, which is null when that extra is absent.
     */
    private String url = "";
    private String queryArgs;
    private String title;

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra(URL);
            queryArgs=intent.getStringExtra(QUERY_ARGS);
            title=intent.getStringExtra(TITLE);
        }
    }

    /**
     * Set by onNewIntent and cleared by onResume after it pushes the updated URL to the fragment.
     */
    private boolean reload = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_order_info;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        toolbar = findView(R.id.toolbar);
        tvTitle=findView(R.id.tvTitle);
        // The title is read only from the launch intent; onNewIntent never changes it.
        if(!TextUtils.isEmpty(title)){
            toolbar.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag is set even when the new intent carries no new URL, in which case onResume
        // reloads the current one.
        reload = true;
        if (intent != null) {
            String newUrl = intent.getStringExtra(URL);
            if (!TextUtils.isEmpty(newUrl)) {
                url = newUrl;
            }
            String newQueryArgs = intent.getStringExtra(QUERY_ARGS);
            if (!TextUtils.isEmpty(newQueryArgs)) {
                queryArgs = newQueryArgs;
            }
        }
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        // After the activity is recreated, the fragment manager restores the fragment under this
        // tag, so the lookup reuses it.
        webFragment = (WebFragment) getSupportFragmentManager().findFragmentByTag(WebFragment.class.getName());
        if (webFragment == null) {
            webFragment = new WebFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, webFragment, WebFragment.class.getName()).commit();
        }
        // commit is asynchronous, so setUrl reaches a newly created fragment before that fragment
        // is attached.
        webFragment.setUrl(url, queryArgs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reload && webFragment != null) {
            // Cleared first so that each new intent triggers only one reload.
            reload = false;
            webFragment.setUrl(url, queryArgs);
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

    }
}
