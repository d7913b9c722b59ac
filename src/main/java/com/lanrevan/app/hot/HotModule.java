package com.lanrevan.app.hot;

import com.lanrevan.app.MainActivity;
import com.lanrevan.app.Screen;

/**
 * 热更新补丁的契约接口。
 *
 * <p>补丁是一个独立的 dex，通过自定义 ClassLoader 在运行时由宿主加载。
 * 宿主只依赖这个窄接口，不需要编译期持有补丁中的页面类。</p>
 */
public interface HotModule {
    /** 补丁版本号。宿主安装时用它与声明的版本比对。 */
    int patchVersion();
    /** 人类可读的补丁名称。 */
    String label();
    /**
     * 创建补丁中的页面。
     */
    Screen createScreen(MainActivity activity, String key);
}
