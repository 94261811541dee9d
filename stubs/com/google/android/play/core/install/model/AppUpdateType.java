// Stand-in for Google Play's in-app update types (the Play store service is not rebuilt).
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
