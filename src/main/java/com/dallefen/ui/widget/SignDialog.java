/*
 * A centered dialog fragment that shows a point score, with an OK button and a close icon that
 * both just dismiss it. setScore stores the score in the arguments, getExtraParams reads it into
 * score, and initComponents writes it into tvScore. getExtraParams must run before initComponents
 * for the stored value to appear; otherwise 0 is shown.
 */
package com.dallefen.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dallefen.R;
import com.dallefen.base.widget.BaseDialogFragment;

public class SignDialog extends BaseDialogFragment {

    private final static String SCORE = "score";

    AppCompatTextView tvScore;
    AppCompatButton btnOk;
    AppCompatImageView ivClose;

    /**
     * Stays 0 when setScore was never called.
     */
    int score = 0;

    @Override
    protected int getLayoutResId() {
        return R.layout.sign_dialog;
    }

    @Override
    protected void getExtraParams(Bundle extras) {
        // The extras parameter is not used; the score comes from getArguments instead.
        Bundle arguments = getArguments();
        if (arguments != null) {
            score = arguments.getInt(SCORE, 0);
        }
    }

    public void setScore(int score) {
        // The existing arguments come from buildBundle, and the score is added under SCORE.
        Bundle arg = buildBundle();
        arg.putInt(SCORE, score);
        setArguments(arg);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Window settings go here because getDialog only returns the dialog once it has been
        // created. WRAP_CONTENT width with CENTER gravity sizes the window to the layout in
        // mid-screen, dimming the background by half.
        Dialog dialog = getDialog();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        dialogWindow.setAttributes(lp);
    }

    @Override
    protected void initComponents(View view) {
        tvScore = findView(R.id.tvScore);
        btnOk = findView(R.id.btnOk);
        ivClose = findView(R.id.ivClose);

        // A score of 20 displays as "20积分".
        tvScore.setText(String.format("%d积分", score));
    }

    @Override
    protected void processLogic() {

    }

    @Override
    protected void setListener() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
