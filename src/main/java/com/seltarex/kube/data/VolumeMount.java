/*
 * Describes one volume mount, as a volume name, a mount path and a subdirectory; AppDeploy keeps a
 * list of these. Jackson leaves out null fields, so an unset subdirectory doesn't appear in the
 * output.
 */
package com.seltarex.kube.data;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VolumeMount implements Serializable {

    private static final long serialVersionUID = 4303183600596740339L;

    private String volumeName;
    private String volumeMount;
    private String volumeSubdir;


    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getVolumeMount() {
        return volumeMount;
    }

    public void setVolumeMount(String volumeMount) {
        this.volumeMount = volumeMount;
    }


    public String getVolumeSubdir() {
        return volumeSubdir;
    }


    public void setVolumeSubdir(String volumeSubdir) {
        this.volumeSubdir = volumeSubdir;
    }


    /**
     * The identity hashCode and Object.toString are appended, so two mounts with the same values
     * still print differently.
     */
    @Override
    public String toString() {
        return "VolumeMount [volumeName=" + volumeName + ", volumeMount=" + volumeMount + ", volumeSubdir="
                + volumeSubdir + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + ", toString()="
                + super.toString() + "]";
    }


}
