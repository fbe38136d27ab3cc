/*
 * Fixed build constants for the pay library: debug off, release build type, version code and name.
 */
package com.calvidor.pay;

public final class PayBuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE = "com.calvidor.pay";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
}
