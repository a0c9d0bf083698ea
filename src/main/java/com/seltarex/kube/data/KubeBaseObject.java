package com.seltarex.kube.data;

import com.seltarex.kube.data.node.NodeAddress;
import com.seltarex.kube.usage.ResourceUsage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Fields shared by nodes and pods. The dates are kept as the ISO-8601 text the API server gives.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeBaseObject implements Serializable {

    private static final long serialVersionUID = -1964271305734426129L;

    private String name;
    private Map<String, String> labels;
    private String kind;
    private String creationDate;
    private String startTime;
    private String namespace;
    private String status;
    private List<KubeCondition> conditions;
    private List<NodeAddress> addresses;
    private ResourceUsage usage;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<KubeCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<KubeCondition> conditions) {
        this.conditions = conditions;
    }

    public List<NodeAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<NodeAddress> addresses) {
        this.addresses = addresses;
    }

    public ResourceUsage getUsage() {
        return usage;
    }

    public void setUsage(ResourceUsage usage) {
        this.usage = usage;
    }

    /**
     * Creates the list on first use, so getConditions stays null until a condition is added.
     */
    public void addCondition(KubeCondition condition) {
        if (conditions == null)
            conditions = new ArrayList<>();
        conditions.add(condition);
    }

    /**
     * Creates the list on first use. Order and duplicates are kept.
     */
    public void addAddress(NodeAddress address) {
        if (addresses == null)
            addresses = new ArrayList<>();
        addresses.add(address);
    }
}
