/*
 * Application subclass that calls I18n.init on itself after the base onCreate has run.
 */
package com.lanrevan.app;

import android.app.Application;

import com.lanrevan.app.i18n.I18n;

/** 应用入口：初始化 i18n。 */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        I18n.init(this);
    }
}
