/*
 * Hosts two bottom tabs and switches a HomeFragment and a MineFragment in one container by hiding
 * and showing them rather than replacing them, so each instance stays alive between switches.
 * processLogic picks the starting tab and the tab clicks call showTab. showTab is the one place
 * that changes fragments and the tabs' selected flags, and it uses tabHome and tabMine, so
 * initUIComponent must have assigned them before it runs.
 */
package com.dallefen.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;

/**
 * 启动页：底部首页、我的两个标签，用 show/hide 切换 HomeFragment 与 MineFragment。
 * 我的页在第一次切换时才添加，之后切换会回调它的 onHiddenChanged。
 */
public class HomeActivity extends BaseActivity {
    private static final String TAG_HOME = "home";
    private static final String TAG_MINE = "mine";

    private View tabHome;
    private View tabMine;

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initUIComponent() {
        tabHome = findView(R.id.tabHome);
        tabMine = findView(R.id.tabMine);
    }

    @Override
    protected void processLogic() {
        // If a fragment tagged mine already exists and is visible, mine stays selected; otherwise
        // home is chosen, including on a first launch when no fragment exists yet.
        Fragment mine = getSupportFragmentManager().findFragmentByTag(TAG_MINE);
        showTab(mine == null || mine.isHidden() ? TAG_HOME : TAG_MINE);
    }

    @Override
    protected void setListener() {
        tabHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAG_HOME);
            }
        });
        tabMine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(TAG_MINE);
            }
        });
    }

    private void showTab(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Hides every other fragment the manager holds, then adds the target on first use or shows
        // it. For example, the first tap on mine hides home and adds a new MineFragment, and later
        // taps only toggle visibility.
        for (Fragment fragment : fm.getFragments()) {
            if (!tag.equals(fragment.getTag())) {
                ft.hide(fragment);
            }
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            ft.add(R.id.fragmentContainer, TAG_HOME.equals(tag) ? new HomeFragment() : new MineFragment(), tag);
        } else {
            ft.show(fragment);
        }
        ft.commit();
        // The selected flags follow the tag, so exactly one tab looks active.
        tabHome.setSelected(TAG_HOME.equals(tag));
        tabMine.setSelected(TAG_MINE.equals(tag));
    }
}
