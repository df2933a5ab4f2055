/*
 * Stand-in for the device's customer-feature store, a platform class outside the public SDK.
 * getString returns the value the device sets for a feature name; here that is the Java system
 * property of that name, and "" when it is unset, as on a device that sets no such feature.
 */
package com.sec.android.app;

public class CscFeature {

    private static final CscFeature sInstance = new CscFeature();

    public static CscFeature getInstance() {
        return sInstance;
    }

    public String getString(String name) {
        return System.getProperty(name, "");
    }
}
