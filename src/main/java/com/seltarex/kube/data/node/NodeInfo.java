package com.seltarex.kube.data.node;

import io.fabric8.kubernetes.api.model.NodeSystemInfo;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The system information a node reports.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NodeInfo implements Serializable {

    private static final long serialVersionUID = 7424315060294113382L;

    private String machineID;
    private String systemUUID;
    private String bootId;
    private String kernelVersion;
    private String osImage;
    private String containerRuntimeVersion;
    private String kubeletVersion;
    private String kubeProxyVersion;
    private String operatingSystem;
    private String architecture;

    public String getMachineID() {
        return machineID;
    }

    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }

    public String getSystemUUID() {
        return systemUUID;
    }

    public void setSystemUUID(String systemUUID) {
        this.systemUUID = systemUUID;
    }

    public String getBootId() {
        return bootId;
    }

    public void setBootId(String bootId) {
        this.bootId = bootId;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public String getOsImage() {
        return osImage;
    }

    public void setOsImage(String osImage) {
        this.osImage = osImage;
    }

    public String getContainerRuntimeVersion() {
        return containerRuntimeVersion;
    }

    public void setContainerRuntimeVersion(String containerRuntimeVersion) {
        this.containerRuntimeVersion = containerRuntimeVersion;
    }

    public String getKubeletVersion() {
        return kubeletVersion;
    }

    public void setKubeletVersion(String kubeletVersion) {
        this.kubeletVersion = kubeletVersion;
    }

    public String getKubeProxyVersion() {
        return kubeProxyVersion;
    }

    public void setKubeProxyVersion(String kubeProxyVersion) {
        this.kubeProxyVersion = kubeProxyVersion;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    /**
     * Copies the node's system information. A null argument gives null.
     */
    public static NodeInfo buildMetaData(NodeSystemInfo systemInfo) {
        if (systemInfo == null)
            return null;
        NodeInfo nodeInfo = new NodeInfo();
        nodeInfo.setMachineID(systemInfo.getMachineID());
        nodeInfo.setSystemUUID(systemInfo.getSystemUUID());
        nodeInfo.setBootId(systemInfo.getBootID());
        nodeInfo.setKernelVersion(systemInfo.getKernelVersion());
        nodeInfo.setOsImage(systemInfo.getOsImage());
        nodeInfo.setContainerRuntimeVersion(systemInfo.getContainerRuntimeVersion());
        nodeInfo.setKubeletVersion(systemInfo.getKubeletVersion());
        nodeInfo.setKubeProxyVersion(systemInfo.getKubeProxyVersion());
        nodeInfo.setOperatingSystem(systemInfo.getOperatingSystem());
        nodeInfo.setArchitecture(systemInfo.getArchitecture());
        return nodeInfo;
    }

    @Override
    public String toString() {
        return "NodeInfo [machineID=" + machineID + ", systemUUID=" + systemUUID + ", bootId=" + bootId
                + ", kernelVersion=" + kernelVersion + ", osImage=" + osImage + ", containerRuntimeVersion="
                + containerRuntimeVersion + ", kubeletVersion=" + kubeletVersion + ", kubeProxyVersion="
                + kubeProxyVersion + ", operatingSystem=" + operatingSystem + ", architecture=" + architecture
                + "]";
    }
}
