package com.seltarex.kube.data;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * One container port of an app. The Ingress routes to the first port marked as HTTP.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubePort implements Serializable {

    private static final long serialVersionUID = -2843012917430577212L;

    private Integer port;
    private String name;
    private String protocol;
    private Boolean httpPort;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Boolean getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Boolean httpPort) {
        this.httpPort = httpPort;
    }
}
