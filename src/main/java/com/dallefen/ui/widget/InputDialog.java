/*
 * An activity shown as a bottom input sheet. It reads a title, hint, line limit, prefilled content
 * and content type from intent extras and shows them in an edit field. On OK it returns the
 * trimmed text under CONTENT_STRING_EXTRA with RESULT_OK. Phone-type input must pass
 * CommonUtil.isPhoneNumber first, while empty input skips that check. setupUi needs the views from
 * initUIComponent and the fields from getExtraParams to be set before processLogic runs.
 */
package com.dallefen.ui.widget;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.util.CommonUtil;

public class InputDialog extends BaseActivity {

    public static final String TITLE_STRING_EXTRA = "title";
    public static final String HINT_STRING_EXTRA = "hint";
    public static final String MAX_LINES_INT_EXTRA = "max_lines";
    public static final String CONTENT_STRING_EXTRA = "content";
    public static final String CONTENT_TYPE_EXTRA = "content_type";

    private AppCompatButton btnOk;
    private AppCompatEditText edtContent;
    private AppCompatTextView tvTitle;

    private String title;
    private String hint;
    private String content;
    /**
     * -1 means no limit; setupUi applies only positive values.
     */
    private int maxLines = -1;
    private int contentType = CONTENT_TYPE_TEXT_EXTRA;

    /**
     * Values for CONTENT_TYPE_EXTRA. Any value other than PHONE behaves as text, since only PHONE
     * triggers validation.
     */
    public final static int CONTENT_TYPE_TEXT_EXTRA = 0;
    public final static int CONTENT_TYPE_PHONE_EXTRA = 1;

    @Override
    protected void initUIComponent() {

        tvTitle = findView(R.id.tvTitle);
        edtContent = findView(R.id.edtContent);
        btnOk = findView(R.id.btnOk);

    }

    @Override
    protected void getExtraParams() {

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The defaults apply only when a key is absent. With no extras at all, the fields
                // stay null and setupUi leaves the layout's own title and hint.
                title = extras.getString(TITLE_STRING_EXTRA, "标题");
                hint = extras.getString(HINT_STRING_EXTRA, "在这里输入内容");
                maxLines = extras.getInt(MAX_LINES_INT_EXTRA, -1);
                content = extras.getString(CONTENT_STRING_EXTRA, "");
                contentType = extras.getInt(CONTENT_TYPE_EXTRA, CONTENT_TYPE_TEXT_EXTRA);
            }
        }
    }

    @Override
    protected void processLogic() {
        setupUi();
        setWindow();
    }

    private void setWindow() {

        Window window = getWindow();
        // Padding is zeroed so the MATCH_PARENT width reaches the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wl.gravity = Gravity.BOTTOM;
        wl.dimAmount = 0.3f;
        window.setAttributes(wl);
    }

    private void setupUi() {

        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }

        if (!TextUtils.isEmpty(hint)) {
            edtContent.setHint(hint);
        }

        // A maxLines of 3 only caps the height at three lines. A value of 1 also switches the
        // field to single-line mode, so the text does not wrap.
        if (maxLines > 0) {
            edtContent.setMaxLines(maxLines);
            if (maxLines == 1) {
                edtContent.setSingleLine();
            }
        }

        if (!TextUtils.isEmpty(content)) {
            edtContent.setText(content);
            // Moves the cursor to the end of the prefilled text.
            int length = edtContent.getText().length();
            edtContent.setSelection(length);
        }

    }

    @Override
    protected void setListener() {
        btnOk.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                String content = edtContent.getText().toString().trim();
                // Input of "  " trims to "" and is returned empty without the phone check.
                if (contentType == CONTENT_TYPE_PHONE_EXTRA && !TextUtils.isEmpty(content)) {
                    if (!CommonUtil.isPhoneNumber(content)) {
                        // An invalid number shows a toast and keeps the sheet open with no result
                        // set.
                        showToast("手机号码不正确");
                        return;
                    }
                }

                Intent intent = new Intent();
                Bundle bundle = new Bundle();

                bundle.putString(CONTENT_STRING_EXTRA, content);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.edit_layout;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so this enter/exit animation pair replaces the default
        // transition.
        overridePendingTransition(R.anim.c_input_activity_enter, R.anim.c_input_activity_exit);
    }
}
