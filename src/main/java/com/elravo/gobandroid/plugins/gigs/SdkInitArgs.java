/*
 * Immutable holder for the SDK name, SDK version and app version that logSdkInit passes to the
 * stats init event.
 */
package com.elravo.gobandroid.plugins.gigs;

final class SdkInitArgs {
    final String sdkName;
    final String sdkVersion;
    final String appVersion;

    SdkInitArgs(String sdkName, String sdkVersion, String appVersion) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.appVersion = appVersion;
    }
}
