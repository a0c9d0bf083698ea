package com.seltarex.kube.data.node;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One address of a node, such as InternalIP or Hostname.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NodeAddress implements Serializable {

    private static final long serialVersionUID = -5524904916412765041L;

    private String address;
    private String addressType;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddressType() {
        return addressType;
    }

    public void setAddressType(String addressType) {
        this.addressType = addressType;
    }

    @Override
    public String toString() {
        return "NodeAddress [address=" + address + ", addressType=" + addressType + "]";
    }
}
