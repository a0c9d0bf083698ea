package com.seltarex.kube.data.application;

import com.seltarex.kube.data.pod.KubePod;
import com.seltarex.kube.data.service.KubeServicePort;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A deployed application as found on the cluster: its deployment, service, pods and ingress hosts.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeApplication implements Serializable {

    private static final long serialVersionUID = 2350467712950384610L;

    private String name;
    private String namespace;
    private Map<String, String> labels;
    private String memory;
    private Integer runningInstances;
    private Integer totalInstances;
    private String loadBalancerHost;
    private Integer nodePort;
    private List<KubeServicePort> kubeServicePorts;
    private List<KubePod> podList;
    private List<String> uris;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public String getMemory() {
        return memory;
    }

    public void setMemory(String memory) {
        this.memory = memory;
    }

    public Integer getRunningInstances() {
        return runningInstances;
    }

    public void setRunningInstances(Integer runningInstances) {
        this.runningInstances = runningInstances;
    }

    public Integer getTotalInstances() {
        return totalInstances;
    }

    public void setTotalInstances(Integer totalInstances) {
        this.totalInstances = totalInstances;
    }

    public String getLoadBalancerHost() {
        return loadBalancerHost;
    }

    public void setLoadBalancerHost(String loadBalancerHost) {
        this.loadBalancerHost = loadBalancerHost;
    }

    public Integer getNodePort() {
        return nodePort;
    }

    public void setNodePort(Integer nodePort) {
        this.nodePort = nodePort;
    }

    public List<KubeServicePort> getKubeServicePorts() {
        return kubeServicePorts;
    }

    public void setKubeServicePorts(List<KubeServicePort> kubeServicePorts) {
        this.kubeServicePorts = kubeServicePorts;
    }

    public List<KubePod> getPodList() {
        return podList;
    }

    public void setPodList(List<KubePod> podList) {
        this.podList = podList;
    }

    public List<String> getUris() {
        return uris;
    }

    public void setUris(List<String> uris) {
        this.uris = uris;
    }

    /**
     * Creates the list on first use. Order and duplicates are kept.
     */
    public void addKubeServicePort(KubeServicePort kubeServicePort) {
        if (kubeServicePorts == null)
            kubeServicePorts = new ArrayList<>();
        kubeServicePorts.add(kubeServicePort);
    }

    @Override
    public String toString() {
        return "KubeApplication [name=" + name + ", namespace=" + namespace + ", labels=" + labels
                + ", memory=" + memory + ", runningInstances=" + runningInstances + ", totalInstances="
                + totalInstances + ", loadBalancerHost=" + loadBalancerHost + ", nodePort=" + nodePort
                + ", kubeServicePorts=" + kubeServicePorts + ", podList=" + podList + ", uris=" + uris + "]";
    }
}
