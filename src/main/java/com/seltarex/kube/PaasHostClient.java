package com.seltarex.kube;

import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.node.KubeNode;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;

import java.io.File;
import java.io.InputStream;

/**
 * The operations a caller runs against a Kubernetes or OpenShift host through KubeClient.
 */
public interface PaasHostClient {

    void connect();

    KubeStatus getNodeWithStatus();

    KubeNode getNodeByName(String nodeName);

    void deployApp(AppDeploy appDeploy);

    void scaleApp(String nameSpace, String appName, int numInstances);

    String getLogs(String nameSpace, String podName);

    void deleteApplication(String nameSpaceName, String appName);

    void deleteApplication(String appName);

    void deleteNamespace(String nameSpaceName);

    Namespace createNamespace(String newNameSpace, String organization);

    void createPersistentVolume(String persistentVolName, String diskName, String fsType, String storageSize);

    void editPersistentVolume(PersistentVolume persistentVolume);

    void deletePersistentVolume(String persistentVolName);

    PersistentVolume getPersistentVolume(String persistentVolName);

    void createPersistentVolumeClaim(String namespace, String persistentVolClaimName, String persistentVolName,
            String storageSize, String matchLabel, String volumeName);

    void deletePersistentVolumeClaim(String namespace, String persistentVolClaimName);

    PersistentVolumeClaim getPersistentVolumeClaim(String namespace, String persistentVolClaimName);

    void createPersistentVolumeNfsClaim(String namespace, String nfsNamespace, String persistentVolClaimName,
            String storageSize, String serverName);

    void deletePersistentVolumeNfsClaim(String namespace, String persistentVolClaimName);

    PersistentVolumeClaim getPersistentVolumeNfsClaim(String namespace, String persistentVolClaimName);

    void createServiceWithYaml(String namespace, InputStream inputStream);

    void createDeploymentWithYaml(String namespace, InputStream inputStream);

    void createServiceWithYaml(String namespace, File yamlFile);

    void createDeploymentWithYaml(String namespace, File yamlFile);

    void createResourceWithYaml(String namespace, InputStream inputStream);

    KubeApplication findApplication(String appName, Boolean includeUsage);

    KubeApplication findApplicationWithNamespace(String appName, String nameSpaceName, Boolean includeUsage);

    KubeApplication findApplication(String namespace, String appName, String organization, Boolean includeUsage);

    void updateAppCert(AppDeploy appDeploy);
}
