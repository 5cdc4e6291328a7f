/*
 * Builds a clickable row from a fixed layout and fills its left icon, name and tip from the
 * ActionLayout XML attributes. A missing icon falls back to R.mipmap.icon_set and a missing name
 * to a placeholder, while an empty tip hides the tip view. After inflation, setTips, shownIcon and
 * shownEnter change the tip and the visibility of the two icons.
 */
package com.dallefen.ui.widget.actionLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dallefen.R;

/**
 * 功能：为快捷简陋实现某个项目的操作，封装功能布局
 */
public class ActionLayout extends RelativeLayout{

    private ImageView mIvIcon;
    private ImageView mIvEnter;
    private TextView mTvName;
    private TextView mTvTips;

    private Drawable mIcon;
    private String mName;
    private String mTips;

    public ActionLayout(Context context) {
        // Chains to the three-argument constructor, which does all the work; attrs may be null
        // here.
        this(context, null);
    }

    public ActionLayout(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ActionLayout(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);

        // init UI
        LayoutInflater.from(context).inflate(R.layout.c_action_layout1, this, true);
        // Inflation must come first because init looks up the child views it adds; with null attrs
        // every attribute is absent and the defaults in init apply.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ActionLayout);
        init(array);
        // Recycled only after init has read every attribute; the array must not be touched
        // afterwards.
        array.recycle();
    }

    private void init(TypedArray array) {
        // Makes the row itself receive clicks.
        setClickable(true);
        mIcon = array.getDrawable(R.styleable.ActionLayout_alIcon);
        if (mIcon == null) {
            mIcon =this.getResources().getDrawable(R.mipmap.icon_set);
        }

        mName = array.getString(R.styleable.ActionLayout_alName);
        // Only a missing attribute gets the placeholder; an empty string stays empty, unlike the
        // multi-value row, which checks for empty.
        if (mName == null) {
            mName = "未设置";
        }
        mTips = array.getString(R.styleable.ActionLayout_alTips);


        mIvIcon = findViewById(R.id.action_layout_ivLeftIcon);
        mIvEnter = findViewById(R.id.action_layout_ivRightIcon);
        mIvIcon.setImageDrawable(mIcon);
        mTvName = findViewById(R.id.action_layout_tvAction);
        mTvName.setText(mName);

        mTvTips = findViewById(R.id.action_layout_tvActionTips);

        if (TextUtils.isEmpty(mTips)) {
            mTvTips.setVisibility(GONE);
        } else {
            mTvTips.setVisibility(VISIBLE);
            mTvTips.setText(mTips);
        }

    }


    /**
     * Same rule as init: a null or empty tip hides the view, and any other text shows it.
     */
    public void setTips(final String tips) {
        if (TextUtils.isEmpty(tips)) {
            mTvTips.setVisibility(GONE);
        } else {
            mTvTips.setVisibility(VISIBLE);
            mTvTips.setText(tips);
        }

    }

    public void shownIcon(boolean flag) {
        if (flag) {
            mIvIcon.setVisibility(VISIBLE);
        } else {
            mIvIcon.setVisibility(GONE);
        }
    }

    public void shownEnter(boolean flag) {
        if (flag) {
            mIvEnter.setVisibility(VISIBLE);
        } else {
            mIvEnter.setVisibility(GONE);
        }
    }

}
