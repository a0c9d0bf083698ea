/*
 * Finds one OpenShift DeploymentConfig by metadata.name through an operation the caller supplies,
 * and returns the first listed match or null.
 */
package com.seltarex.kube.helper;

import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.openshift.api.model.DeploymentConfig;
import io.fabric8.openshift.api.model.DeploymentConfigList;
import io.fabric8.openshift.api.model.DoneableDeploymentConfig;
import io.fabric8.openshift.client.dsl.DeployableScalableResource;

public class DeploymentConfigsHelper {

    /**
     * No namespace is chosen here, so the search covers whatever scope the passed operation
     * already carries. The name is sent to the server as a field selector.
     */
    public static DeploymentConfig getDeploymentConfig(MixedOperation<DeploymentConfig, DeploymentConfigList,DoneableDeploymentConfig,
            DeployableScalableResource<DeploymentConfig, DoneableDeploymentConfig>> deploymentConfigs, String name) {
        DeploymentConfigList dList = deploymentConfigs
                .withField("metadata.name", name)
                .list();

        return getDeploymentFromList(dList);

    }

    /**
     * The loop returns on its first pass, so this yields the first item. A null list, null items
     * or an empty list give null.
     */
    private static DeploymentConfig getDeploymentFromList(DeploymentConfigList dList) {
        if ( dList != null && dList.getItems() != null ) {
            for ( DeploymentConfig dep : dList.getItems())  {
                return dep;
            }
        }
        return null;
    }

}
