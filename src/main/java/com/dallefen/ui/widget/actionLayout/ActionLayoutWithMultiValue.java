/*
 * Builds a clickable row from a fixed layout and fills its optional left icon, name, tip,
 * right-side value text and enter arrow from the ActionLayout attributes. Unlike ActionLayout it
 * has no icon fallback: a missing icon hides the icon view and gives the content block the
 * standard left margin instead. Hiding the arrow sets the value's right margin to 16 dp, and
 * showing it sets 8 dp. setValue, setTips and shownEnter change the row later, getValue reads the
 * value on screen, and any click listener is also attached to the value text.
 */
package com.dallefen.ui.widget.actionLayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dallefen.R;
import com.dallefen.common.util.CommonUtil;

/**
 * 功能：简陋版 ListView item
 */

public class ActionLayoutWithMultiValue extends RelativeLayout {

    private LinearLayout llContent;
    private AppCompatImageView mIvIcon;
    private AppCompatImageView mIvEnter;
    private AppCompatTextView mTvName;
    private AppCompatTextView mTvTips;

    private AppCompatTextView mTextVal;

    private Drawable mIcon;
    private String mName;
    private String mTip;
    private String mValue;
    private boolean showEnter;

    /**
     * There is no one-argument constructor, so this row is created from XML or with explicit
     * attrs.
     */
    public ActionLayoutWithMultiValue(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionLayoutWithMultiValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // init UI
        LayoutInflater.from(context).inflate(R.layout.c_action_layout4, this, true);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ActionLayout);
        init(array);
        array.recycle();
    }

    private void init(TypedArray array) {
        setClickable(true);
        mIcon = array.getDrawable(R.styleable.ActionLayout_alIcon);

        mName = array.getString(R.styleable.ActionLayout_alName);
        // A null name and an empty name both get the placeholder.
        if (TextUtils.isEmpty(mName)) {
            mName = "未设置";
        }
        mValue = array.getString(R.styleable.ActionLayout_alValue);
        mTip = array.getString(R.styleable.ActionLayout_alTips);
        // The arrow is shown unless the attribute is explicitly set to false.
        showEnter = array.getBoolean(R.styleable.ActionLayout_alShowEnter, true);

        mTvName = findViewById(R.id.action_layout_tvAction);
        mTvTips = findViewById(R.id.action_layout_tvActionTips);
        mTextVal = findViewById(R.id.action_layout_value);
        mIvIcon = findViewById(R.id.action_layout_ivLeftIcon);
        mIvEnter = findViewById(R.id.action_layout_ivRightIcon);

        llContent = findViewById(R.id.llContent);

        mTvName.setText(mName);

        // This only hides the tip; otherwise the view keeps its layout visibility, and setText
        // below runs in both cases.
        if (TextUtils.isEmpty(mTip)) {
            mTvTips.setVisibility(GONE);
        }

        mTvTips.setText(mTip);

        if (mIcon != null) {
            mIvIcon.setImageDrawable(mIcon);
        } else {
            mIvIcon.setVisibility(GONE);
            // With no icon, the content block gets the standard left margin in place of the icon's
            // space.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) llContent.getLayoutParams();
            layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_margin_left_right);
            llContent.setLayoutParams(layoutParams);
        }

        // An empty value keeps the layout's own text and visibility, whereas setValue hides the
        // view for an empty value.
        if (!TextUtils.isEmpty(mValue)) {
            mTextVal.setText(mValue);
        }

        if (!showEnter) {
            mIvEnter.setVisibility(GONE);
            RelativeLayout.LayoutParams params = (LayoutParams) mTextVal.getLayoutParams();
            // The 16 goes through CommonUtil.dip2px before it is used as a pixel margin;
            // shownEnter(false) applies the same value later.
            params.rightMargin = CommonUtil.dip2px(getContext(), 16);
            mTextVal.setLayoutParams(params);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The value text gets the same listener, which also makes it clickable, so a tap on it
        // runs the same action as a tap on the row.
        mTextVal.setOnClickListener(l);
        super.setOnClickListener(l);
    }

    public void setTips(final String tips) {
        if (TextUtils.isEmpty(tips)) {
            mTvTips.setVisibility(GONE);
        } else {
            mTvTips.setVisibility(VISIBLE);
            mTvTips.setText(tips);
        }
    }

    public void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            mTextVal.setVisibility(GONE);
        } else {
            mTextVal.setVisibility(VISIBLE);
            mTextVal.setText(value);
        }
    }

    /**
     * Keeps the value clear of the arrow: an 8 dp margin while the arrow shows, and 16 dp when it
     * is gone, the same as init.
     */
    public void shownEnter(boolean flag) {
        if (flag) {
            mIvEnter.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams params = (LayoutParams) mTextVal.getLayoutParams();
            params.rightMargin = CommonUtil.dip2px(getContext(), 8);
            mTextVal.setLayoutParams(params);
        } else {
            mIvEnter.setVisibility(GONE);
            RelativeLayout.LayoutParams params = (LayoutParams) mTextVal.getLayoutParams();
            params.rightMargin = CommonUtil.dip2px(getContext(), 16);
            mTextVal.setLayoutParams(params);
        }
    }

    /**
     * Returns the text on screen, which is the layout's own text if no value was ever set.
     */
    public String getValue() {
        return mTextVal.getText().toString();
    }

}
