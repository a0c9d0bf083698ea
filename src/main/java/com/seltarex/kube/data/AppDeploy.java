/*
 * Holds the settings for deploying one application as a serializable bean: image and credentials,
 * namespace and org, port list, memory, service type, routes, TLS inputs, volume and NFS storage,
 * environment variables and container command. Jackson leaves out null properties when writing it.
 * The Boolean flags start false, so they appear in output unless a setter stores null. The list
 * and map fields start null and are created by the add helpers on first use, so their getters can
 * return null until something is added.
 */
package com.seltarex.kube.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AppDeploy implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 5442670169108293064L;

    private String uri;
    private String username;
    private String password;
    private String image;
    private String nameSpace;

    private Integer port;
    private AppType appType;
    private String appName;
    private String memory;
    private String serviceType;


    /**
     * Package-private unlike the other fields, so code in this package can read or replace the
     * list without going through the accessors.
     */
    List<KubePort> ports = null;

    private String baseRoute;
    private String organization;
    private String orgId;
    private String tlsSecret;
    private String dhparamSecret;
    private String tlsKeyFile;
    private String tlsCrtFile;
    private String dhFile;

    /**
     * Boxed flags: callers that unbox them must expect null if a setter was given null.
     */
    private Boolean enableStickySession = false;
    private Boolean enablePorts = false;
    private Boolean enableVolumes = false;
    private Boolean enableNfsVolumes = false;
    private Boolean securityContextPrivileged = false;

    /**
     * Stays null until setVolumeMounts or addVolumeMount, so a deployment without mounts
     * serializes with no volumeMounts property.
     */
    private List<VolumeMount> volumeMounts;
    private Volume volume;
    private NfsVolume nfsStorage;

    /**
     * Created lazily as a HashMap, so iteration order isn't insertion order.
     */
    private Map<String, String> envVars;

    private String containerCommand;

    private String customRoute;


    // Getters and Setters


    public String getUri() {
        return uri;
    }


    public void setUri(String uri) {
        this.uri = uri;
    }


    public String getUsername() {
        return username;
    }


    public void setUsername(String username) {
        this.username = username;
    }


    public String getPassword() {
        return password;
    }


    public void setPassword(String password) {
        this.password = password;
    }


    public String getImage() {
        return image;
    }


    public void setImage(String image) {
        this.image = image;
    }


    public String getNameSpace() {
        return nameSpace;
    }


    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }


    public Integer getPort() {
        return port;
    }


    public void setPort(Integer port) {
        this.port = port;
    }


    public AppType getAppType() {
        return appType;
    }


    public void setAppType(AppType appType) {
        this.appType = appType;
    }


    public String getAppName() {
        return appName;
    }


    public void setAppName(String appName) {
        this.appName = appName;
    }


    public String getMemory() {
        return memory;
    }


    public void setMemory(String memory) {
        this.memory = memory;
    }


    public String getBaseRoute() {
        return baseRoute;
    }


    public void setBaseRoute(String baseRoute) {
        this.baseRoute = baseRoute;
    }


    public String getOrganization() {
        return organization;
    }


    public void setOrganization(String organization) {
        this.organization = organization;
    }


    public Map<String, String> getEnvVars() {
        return envVars;
    }


    public void setEnvVars(Map<String, String> envVars) {
        this.envVars = envVars;
    }

    /**
     * A repeated key replaces the earlier value. If setEnvVars stored a map that rejects put, that
     * exception reaches the caller.
     */
    public void addEnvVar(String key, String value) {
        if (envVars == null)
            envVars = new HashMap<String, String>();
        envVars.put(key, value);
    }


    public String getTlsSecret() {
        return tlsSecret;
    }


    public void setTlsSecret(String tlsSecret) {
        this.tlsSecret = tlsSecret;
    }


    public String getDhparamSecret() {
        return dhparamSecret;
    }


    public void setDhparamSecret(String dhparamSecret) {
        this.dhparamSecret = dhparamSecret;
    }


    public Boolean getEnableStickySession() {
        return enableStickySession;
    }


    public void setEnableStickySession(Boolean enableStickySession) {
        this.enableStickySession = enableStickySession;
    }


    public String getServiceType() {
        return serviceType;
    }


    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }


    public List<KubePort> getPorts() {
        return ports;
    }


    /**
     * Stores the caller's list itself, not a copy, so later addKubePort calls change that list
     * too.
     */
    public void setPorts(List<KubePort> ports) {
        this.ports = ports;
    }

    /**
     * Creates an ArrayList on the first call; after that, ports are appended in call order and
     * duplicates are kept.
     */
    public void addKubePort(KubePort kubePort) {
        if (ports == null)
            ports = new ArrayList<>();
        ports.add(kubePort);
    }


    public List<VolumeMount> getVolumeMounts() {
        return volumeMounts;
    }


    public void setVolumeMounts(List<VolumeMount> volumeMounts) {
        this.volumeMounts = volumeMounts;
    }


    /**
     * Works like addKubePort: it creates the list lazily and appends to whatever list
     * setVolumeMounts stored.
     */
    public void addVolumeMount(VolumeMount volumeMount) {
        if (volumeMounts == null)
            volumeMounts = new ArrayList<>();
        volumeMounts.add(volumeMount);
    }


    public Boolean getEnablePorts() {
        return enablePorts;
    }


    public void setEnablePorts(Boolean enablePorts) {
        this.enablePorts = enablePorts;
    }


    public Boolean getEnableVolumes() {
        return enableVolumes;
    }


    public void setEnableVolumes(Boolean enableVolumes) {
        this.enableVolumes = enableVolumes;
    }


    public Volume getVolume() {
        return volume;
    }


    public void setVolume(Volume volume) {
        this.volume = volume;
    }


    public Boolean getSecurityContextPrivileged() {
        return securityContextPrivileged;
    }


    public void setSecurityContextPrivileged(Boolean securityContextPrivileged) {
        this.securityContextPrivileged = securityContextPrivileged;
    }


    public NfsVolume getNfsStorage() {
        return nfsStorage;
    }


    public void setNfsStorage(NfsVolume nfsStorage) {
        this.nfsStorage = nfsStorage;
    }


    public Boolean getEnableNfsVolumes() {
        return enableNfsVolumes;
    }

    public void setEnableNfsVolumes(Boolean enableNfsVolumes) {
        this.enableNfsVolumes = enableNfsVolumes;
    }


    public String getContainerCommand() {
        return containerCommand;
    }


    public void setContainerCommand(String containerCommand) {
        this.containerCommand = containerCommand;
    }

    public String getOrgId() {
        return orgId;
    }


    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }


    public String getTlsKeyFile() {
        return tlsKeyFile;
    }


    public void setTlsKeyFile(String tlsKeyFile) {
        this.tlsKeyFile = tlsKeyFile;
    }


    public String getTlsCrtFile() {
        return tlsCrtFile;
    }


    public void setTlsCrtFile(String tlsCrtFile) {
        this.tlsCrtFile = tlsCrtFile;
    }


    public String getDhFile() {
        return dhFile;
    }


    public void setDhFile(String dhFile) {
        this.dhFile = dhFile;
    }

    public String getCustomRoute() {
        return customRoute;
    }


    public void setCustomRoute(String customRoute) {
        this.customRoute = customRoute;
    }


    /**
     * Nested ports, mounts, volume and NFS storage print through their own toString. NfsVolume and
     * VolumeMount add their own class and hash details, so one line can repeat these several
     * times.
     */
    @Override
    public String toString() {
        // Appends the identity hashCode and Object.toString. Two instances with equal fields
        // therefore print differently. The password and TLS key are masked, and of the
        // variables only their names are shown.
        return "AppDeploy [uri=" + uri + ", username=" + username + ", password=" + (password == null ? null : "****") + ", image=" + image
                + ", nameSpace=" + nameSpace + ", port=" + port + ", appType=" + appType + ", appName=" + appName
                + ", memory=" + memory + ", serviceType=" + serviceType + ", ports=" + ports + ", baseRoute="
                + baseRoute + ", organization=" + organization + ", orgId=" + orgId + ", tlsSecret=" + tlsSecret
                + ", dhparamSecret=" + dhparamSecret + ", tlsKeyFile=" + (tlsKeyFile == null ? null : "****") + ", tlsCrtFile=" + tlsCrtFile
                + ", dhFile=" + dhFile + ", enableStickySession=" + enableStickySession + ", enablePorts=" + enablePorts
                + ", enableVolumes=" + enableVolumes + ", enableNfsVolumes=" + enableNfsVolumes
                + ", securityContextPrivileged=" + securityContextPrivileged + ", volumeMounts=" + volumeMounts
                + ", volume=" + volume + ", nfsStorage=" + nfsStorage + ", envVars=" + (envVars == null ? null : envVars.keySet()) + ", containerCommand="
                + containerCommand + ", customRoute=" + customRoute + ", getClass()=" + getClass() + ", hashCode()="
                + hashCode() + ", toString()=" + super.toString() + "]";
    }


}
