package com.seltarex.kube.usage;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A pod's latest heapster figures: cpu in millicores, memory in bytes, uptime in milliseconds.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResourceUsage implements Serializable {

    private static final long serialVersionUID = -6703853360311467213L;

    private Integer cpuUsage;
    private Long memoryUsage;
    private Long uptime;

    public Integer getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(Integer cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public Long getMemoryUsage() {
        return memoryUsage;
    }

    public void setMemoryUsage(Long memoryUsage) {
        this.memoryUsage = memoryUsage;
    }

    public Long getUptime() {
        return uptime;
    }

    public void setUptime(Long uptime) {
        this.uptime = uptime;
    }

    @Override
    public String toString() {
        return "ResourceUsage [cpuUsage=" + cpuUsage + ", memoryUsage=" + memoryUsage + ", uptime=" + uptime
                + "]";
    }
}
