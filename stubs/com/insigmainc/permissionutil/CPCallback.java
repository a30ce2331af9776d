package com.insigmainc.permissionutil;

/**
 * Stand-in for the maker's permission helper (not served): told whether the app may go on.
 */
public interface CPCallback {
    void isGranted();

    void onStopApp();
}
