/*
 * Collects a cluster snapshot: node count, total available pods, pods deployed, whether heapster
 * and ingress were found, a DNS address, an event total and details per node. It is a serializable
 * bean that Jackson writes without null properties, so a metric that was never set is missing from
 * the output rather than written as null. The node list starts null and is created by the first
 * addNode.
 */
package com.seltarex.kube.data;

import com.seltarex.kube.data.node.KubeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeStatus implements Serializable {

    private static final long serialVersionUID = -4159978239633012447L;

    private Integer nodeCount;
    private Integer totalAvailablePods;
    private Integer podsDeployed;

    private Boolean foundHeapster;
    private Boolean foundIngress;
    private String dnsIpAddr;

    private Integer totalEvents;

    /**
     * Null until setNodes or addNode is called, so getNodes can return null, and a status with no
     * nodes serializes without this property.
     */
    private List<KubeNode> nodes;


    public Integer getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(Integer nodeCount) {
        this.nodeCount = nodeCount;
    }

    public Integer getTotalAvailablePods() {
        return totalAvailablePods;
    }

    public void setTotalAvailablePods(Integer totalAvailablePods) {
        this.totalAvailablePods = totalAvailablePods;
    }

    public Integer getPodsDeployed() {
        return podsDeployed;
    }

    public void setPodsDeployed(Integer podsDeployed) {
        this.podsDeployed = podsDeployed;
    }

    public Boolean getFoundHeapster() {
        return foundHeapster;
    }

    public void setFoundHeapster(Boolean foundHeapster) {
        this.foundHeapster = foundHeapster;
    }

    public Integer getTotalEvents() {
        return totalEvents;
    }

    public void setTotalEvents(Integer totalEvents) {
        this.totalEvents = totalEvents;
    }

    public List<KubeNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<KubeNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Appends to whatever list setNodes stored, so the caller's list grows too, and a list that
     * can't be changed will throw here.
     */
    public void addNode(KubeNode kubeNode) {
        if (nodes == null)
            nodes = new ArrayList<>();
        nodes.add(kubeNode);
    }

    public String getDnsIpAddr() {
        return dnsIpAddr;
    }


    public void setDnsIpAddr(String dnsIpAddr) {
        this.dnsIpAddr = dnsIpAddr;
    }


    public Boolean getFoundIngress() {
        return foundIngress;
    }

    public void setFoundIngress(Boolean foundIngress) {
        this.foundIngress = foundIngress;
    }

    /**
     * Because it includes getClass, the identity hashCode and Object.toString, two instances with
     * equal values print differently. Nodes print through KubeNode's own toString.
     */
    @Override
    public String toString() {
        return "KubeStatus [nodeCount=" + nodeCount + ", totalAvailablePods=" + totalAvailablePods + ", podsDeployed="
                + podsDeployed + ", foundHeapster=" + foundHeapster + ", foundIngress=" + foundIngress + ", dnsIpAddr="
                + dnsIpAddr + ", totalEvents=" + totalEvents + ", nodes=" + nodes + ", getClass()=" + getClass()
                + ", hashCode()=" + hashCode() + ", toString()=" + super.toString() + "]";
    }


}
