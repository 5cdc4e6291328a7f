package com.dallefen.base;

/** Test fixture: the smallest screen on BaseActivity, for the base class's own calls. */
public class TestScreen extends BaseActivity {

    @Override
    protected void getExtraParams() {
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected void initUIComponent() {
    }

    @Override
    protected void processLogic() {
    }

    @Override
    protected void setListener() {
    }
}
