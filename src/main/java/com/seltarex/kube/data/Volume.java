package com.seltarex.kube.data;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A pod volume backed by the persistent volume claim pvcName.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Volume implements Serializable {

    private static final long serialVersionUID = 8120734474152389411L;

    private String volumeName;
    private String pvcName;

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getPvcName() {
        return pvcName;
    }

    public void setPvcName(String pvcName) {
        this.pvcName = pvcName;
    }
}
