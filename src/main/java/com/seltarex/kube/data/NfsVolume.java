/*
 * Carries the settings for NFS storage: the namespace, the persistent volume and claim names, a
 * storage size, a storage name and a disk name. These line up with the arguments of PaasClient's
 * persistent volume and NFS claim methods. It is a serializable bean that Jackson writes without
 * null properties. Only storageSize has a default, so it is the one property present when nothing
 * was set.
 */
package com.seltarex.kube.data;

import java.io.Serializable;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class NfsVolume implements Serializable {

    private static final long serialVersionUID = 3916015648424102233L;

    private String namespace;
    private String persistentVolName;
    private String persistentVolClaimName;
    /**
     * Defaults to the quantity string 1Gi. Setting it to null removes it from the Jackson output.
     */
    private String storageSize = "1Gi";
    private String storageName;
    private String diskName;

    // getters and setters

    public String getNamespace() {
        return namespace;
    }


    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }


    public String getPersistentVolName() {
        return persistentVolName;
    }


    public void setPersistentVolName(String persistentVolName) {
        this.persistentVolName = persistentVolName;
    }


    public String getPersistentVolClaimName() {
        return persistentVolClaimName;
    }


    public void setPersistentVolClaimName(String persistentVolClaimName) {
        this.persistentVolClaimName = persistentVolClaimName;
    }


    public String getStorageSize() {
        return storageSize;
    }


    public void setStorageSize(String storageSize) {
        this.storageSize = storageSize;
    }


    public String getStorageName() {
        return storageName;
    }


    public void setStorageName(String storageName) {
        this.storageName = storageName;
    }


    public String getDiskName() {
        return diskName;
    }


    public void setDiskName(String diskName) {
        this.diskName = diskName;
    }

    /**
     * Includes the class, the identity hashCode and Object.toString, so equal-valued instances
     * never print the same.
     */
    @Override
    public String toString() {
        return "NfsVolume [namespace=" + namespace + ", persistentVolName=" + persistentVolName
                + ", persistentVolClaimName=" + persistentVolClaimName + ", storageSize=" + storageSize
                + ", storageName=" + storageName + ", diskName=" + diskName + ", getClass()=" + getClass()
                + ", hashCode()=" + hashCode() + ", toString()=" + super.toString() + "]";
    }


}
