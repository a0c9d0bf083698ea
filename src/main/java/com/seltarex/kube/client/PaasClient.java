/*
 * Declares what a platform client offers: listing nodes and services, deploying, scaling, finding
 * and deleting applications, creating and deleting namespaces, applying YAML from streams or
 * files, reading pod logs, and managing persistent volumes and claims, with a separate set of
 * claim methods for NFS. ClientFactory returns implementations of it by platform kind, and
 * deployApp and updateAppCert both take the same AppDeploy descriptor.
 */
package com.seltarex.kube.client;

import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.service.KubeServicePort;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.ServiceList;

import java.io.File;
import java.io.InputStream;

public interface PaasClient {

    void connect();

    ClientEnum getClientType();

    NodeList getNodes();

    KubeStatus getNodeWithStatus();

    Node getNodeByName(String name);

    ServiceList getServices();

    String getMasterUri();

    void deployApp(AppDeploy appDeploy);

    /**
     * The namespace comes first here, while deleteApplication takes the app name first, so check
     * argument order when switching between them.
     */
    void scaleApp(String nameSpace, String appName, int replicas);

    void deleteApplication(String appName, String orgId);

    void deleteApplication(String appName);

    void deleteNamespace(final String orgId);

    Namespace createNamespace(String name, String id);

    /**
     * The three lookups differ in scope: by app name alone, by an explicit namespace, or by org id
     * plus node name. The boxed withDetails lets callers pass null, so implementations must handle
     * it.
     */
    KubeApplication findApplication(String appName, Boolean withDetails);

    KubeApplication findApplicationWithNamespace(String nameSpace, String appName, Boolean withDetails);

    KubeApplication findApplication(String orgId, String appName, String nodeName, Boolean withDetails);

    /**
     * Services and deployments each have a stream and a file overload, while
     * createResourceWithYaml accepts only a stream.
     */
    void createServiceWithYaml(String namespace, InputStream yamlStream);

    void createDeploymentWithYaml(String namespace, InputStream yamlStream);

    void createServiceWithYaml(String namespace, File yamlFile);

    void createDeploymentWithYaml(String namespace, File yamlFile);

    void createResourceWithYaml(String namespace, InputStream yamlStream);

    void logExternally(Object logObject);

    String getPodLogs(String namespace, String podName);

    /*
     * =========== Persistence ===========
     */
    void createPersistentVolume(String name, String storageSize, String diskName, String storageName);

    PersistentVolume getPersistentVolume(String name);

    void editPersistentVolume(PersistentVolume persistentVolume);

    void deletePersistentVolume(String name);

    void createPersistentVolumeClaim(String namespace, String name, String storageSize, String persistentVolumeName,
            String labelType, String labelValue);

    PersistentVolumeClaim getPersistentVolumeClaim(String namespace, String claimName);

    /**
     * Deletion takes an org id in the first position, whereas the matching create and get methods
     * take a namespace there.
     */
    void deletePersistentVolumeClaim(String orgId, String claimName);

    void createPersistentVolumeNfsClaim(String namespace, String name, String storageSize, String persistentVolumeName, String labelType, String labelValue);

    PersistentVolumeClaim getPersistentVolumeNfsClaim(String namespace, String claimName);

    void deletePersistentVolumeNfsClaim(String orgId, String claimName);

    /*
     * =========== Service naming ===========
     */

    public KubeServicePort getServiceByName(String name);

    /**
     * Takes the full deployment descriptor, so the TLS secret and file fields are read from the
     * same object used for deployApp.
     */
    public void updateAppCert(AppDeploy appDeploy);

    void close();
}
