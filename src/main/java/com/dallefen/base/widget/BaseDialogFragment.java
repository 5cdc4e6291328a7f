/*
 * Gives dialog fragments a fixed setup sequence. onCreate hands the arguments bundle to
 * getExtraParams, and onCreateView removes the dialog title, sets translucent status on the window
 * and inflates the subclass layout. onViewCreated then calls initComponents, processLogic and
 * setListener in that order, so views are bound before any logic or listener uses them. The
 * helpers fetch child views from the fragment root, return a bundle for arguments, and show a
 * short centred toast.
 */
package com.dallefen.base.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * DialogFragment基类
 */
public abstract class BaseDialogFragment extends DialogFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receives the arguments bundle, or null when none were set.
        getExtraParams(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog() returns null when the fragment is not shown as a dialog, so the window setup
        // is skipped in that case.
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The title feature has to be requested before the dialog gets its content, and this
            // method runs before the inflated view is attached.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initComponents(view);
        processLogic();
        setListener();
    }



    protected abstract void getExtraParams(Bundle bundle);

    protected abstract int getLayoutResId();

    protected abstract void initComponents(View view);

    protected abstract void processLogic();

    protected abstract void setListener();

    protected <T extends View> T findView(int id) {

        // getView() is null before onCreateView and after the view is destroyed, so the method
        // returns null then instead of throwing.
        if (getView()==null){
            return null;
        }
        return getView().findViewById(id);
    }

    /**
     * The existing arguments are returned and edited in place. A newly created bundle is not
     * attached, so the caller must pass it to setArguments.
     */
    protected Bundle buildBundle() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        return args;
    }

    protected void showToast(String msg) {
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }
}
