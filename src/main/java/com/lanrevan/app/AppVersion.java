/*
 * Holds the app's version name and integer version code as constants; the class cannot be
 * instantiated.
 */
package com.lanrevan.app;

/** 版本号。 */
public final class AppVersion {
    public static final String NAME = "1.9.0";
    public static final int CODE = 26;
    private AppVersion() {}
}
