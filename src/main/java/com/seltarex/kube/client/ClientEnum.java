/*
 * Names the two platform kinds a client can target, and each constant stores its own name as its
 * code.
 */
package com.seltarex.kube.client;

public enum ClientEnum {

    KUBERNETES("KUBERNETES"),
    OPENSHIFT("OPENSHIFT");

    private String enumCode;

    ClientEnum(String code) {
        this.enumCode = code;
    }

    public String getStatusCode() {
        return enumCode;
    }

}
