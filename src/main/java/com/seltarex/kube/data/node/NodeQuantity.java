package com.seltarex.kube.data.node;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An amount of one resource, such as memory or pods, with its unit in the text.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NodeQuantity implements Serializable {

    private static final long serialVersionUID = 3318250440950727046L;

    private String quantityType;
    private String totalAmount;
    private String amountUsed;

    public String getQuantityType() {
        return quantityType;
    }

    public void setQuantityType(String quantityType) {
        this.quantityType = quantityType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getAmountUsed() {
        return amountUsed;
    }

    public void setAmountUsed(String amountUsed) {
        this.amountUsed = amountUsed;
    }

    @Override
    public String toString() {
        return "NodeQuantity [quantityType=" + quantityType + ", totalAmount=" + totalAmount + ", amountUsed="
                + amountUsed + "]";
    }
}
