/*
 * Base for screens that each own a FrameLayout root with the app background colour. ensureBuilt
 * calls the subclass's build only on its first invocation, and the show, hide and back hooks do
 * nothing by default.
 */
package com.lanrevan.app;

import android.widget.FrameLayout;

import com.lanrevan.app.ui.Ui;

/**
 * 页面基类。每个屏持有自己的根容器 {@link #root}，界面在首次需要时才构建。
 */
public abstract class Screen {

    protected final MainActivity act;
    /** 该屏的根容器。 */
    public final FrameLayout root;
    private boolean built;

    protected Screen(MainActivity act) {
        this.act = act;
        this.root = new FrameLayout(act);
        root.setBackgroundColor(Ui.BG);
    }

    /** 延迟首次构建，只建一次。 */
    public final void ensureBuilt() {
        // The flag is set before build runs, so an ensureBuilt call made from inside build does
        // not build a second time.
        if (!built) { built = true; build(); }
    }

    /** 子类实现：创建界面并加入 root。 */
    protected abstract void build();

    /** 显示该屏时回调（可选）。 */
    public void onShow() {}

    /** 隐藏该屏时回调（可选）。 */
    public void onHide() {}

    /** 物理返回键处理；返回 true 表示本屏消费了。 */
    public boolean onBack() { return false; }
}
