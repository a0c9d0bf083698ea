/*
 * Lists the kinds of application a deployment can declare, and each constant stores its own name
 * as its code.
 */
package com.seltarex.kube.data;

public enum AppType {
    APP("APP"),
    DATABASE("DATABASE"),
    NFSINT("NFSINT"),
    PRIVATE_APP("PRIVATE_APP");

    private String appType;

    AppType(String type) {
        appType = type;
    }

    public String getAppType() {
        return appType;
    }

}
