package com.seltarex.kube.data.service;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One port of a service, with the service's external address where it has one.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeServicePort implements Serializable {

    private static final long serialVersionUID = 4901277655030718554L;

    private String name;
    private Integer port;
    private String protocol;
    private Integer nodePort;
    private IntOrString targetPort;
    private String externalIp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getNodePort() {
        return nodePort;
    }

    public void setNodePort(Integer nodePort) {
        this.nodePort = nodePort;
    }

    public IntOrString getTargetPort() {
        return targetPort;
    }

    public void setTargetPort(IntOrString targetPort) {
        this.targetPort = targetPort;
    }

    public String getExternalIp() {
        return externalIp;
    }

    public void setExternalIp(String externalIp) {
        this.externalIp = externalIp;
    }

    /**
     * Built from the service's first port. A service without ports gives an empty port.
     */
    public static KubeServicePort buildKubeServicePort(Service service) {
        KubeServicePort kubeServicePort = new KubeServicePort();
        if (service.getSpec() != null && service.getSpec().getPorts() != null && !service.getSpec().getPorts().isEmpty()) {
            ServicePort servicePort = service.getSpec().getPorts().get(0);
            kubeServicePort.setName(servicePort.getName());
            kubeServicePort.setPort(servicePort.getPort());
            kubeServicePort.setProtocol(servicePort.getProtocol());
            kubeServicePort.setNodePort(servicePort.getNodePort());
            kubeServicePort.setTargetPort(servicePort.getTargetPort());
        }
        return kubeServicePort;
    }

    @Override
    public String toString() {
        return "KubeServicePort [name=" + name + ", port=" + port + ", protocol=" + protocol + ", nodePort="
                + nodePort + ", targetPort=" + targetPort + ", externalIp=" + externalIp + "]";
    }
}
