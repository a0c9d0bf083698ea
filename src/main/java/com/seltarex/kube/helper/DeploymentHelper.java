/*
 * Looks up a single Kubernetes Deployment, either by app and org labels within a namespace or by
 * metadata.name in one namespace or in all of them. Each lookup lists the matches from the server
 * and passes the list to getDeploymentFromList, which keeps the first item, so callers get one
 * Deployment or null. The static overloads use an operation the caller supplies, and the instance
 * methods use the client given to the constructor.
 */
package com.seltarex.kube.helper;

import com.seltarex.kube.client.PaasClient;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.api.model.apps.DoneableDeployment;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import java.util.HashMap;
import java.util.Map;

public class DeploymentHelper<T> {
    private PaasClient kubeClient = null;
    private KubernetesClient client = null;

    public DeploymentHelper(PaasClient kubeClient, KubernetesClient client) {
        this.client = client;
        this.kubeClient = kubeClient;
    }

    /**
     * A null appName or org leaves that label out of the selector, so only the labels that are
     * given narrow the match. The list comes from the apps API group.
     */
    public Deployment getDeployment(String namespace, String appName, String org ) {
        Map<String,String> labels = new HashMap<>();
        if ( appName != null ) {
            labels.put("app", appName);
        }
        if ( org != null ) {
            labels.put("org", org);
        }
        DeploymentList dList = client.apps().deployments()
                .inNamespace(namespace)
                .withLabels(labels)
                .list();

        return getDeploymentFromList(dList);
    }

    public static Deployment getDeployment(MixedOperation<Deployment, DeploymentList,DoneableDeployment,
            RollableScalableResource<Deployment, DoneableDeployment>> mixedOperation, String name) {
        // inAnyNamespace searches every namespace, so when two namespaces each hold a Deployment
        // of this name, whichever one the server lists first is returned.
        DeploymentList dList = mixedOperation.inAnyNamespace()
                .withField("metadata.name", name)
                .list();

        return getDeploymentFromList(dList);
    }

    public static Deployment getDeploymentWithNamespace(MixedOperation<Deployment, DeploymentList,DoneableDeployment,
            RollableScalableResource<Deployment, DoneableDeployment>> mixedOperation, String name, String namespace) {
        DeploymentList dList = mixedOperation
                .inNamespace(namespace)
                .withField("metadata.name", name)
                .list();

        return getDeploymentFromList(dList);
    }

    /**
     * Runs the same cross-namespace search by name as the static overload, but through the
     * client's extensions API group rather than the apps group used by the label lookup.
     */
    public Deployment getDeployment(String name) {
        DeploymentList dList = client.extensions().deployments().inAnyNamespace()
                .withField("metadata.name", name)
                .list();

        return getDeploymentFromList(dList);
    }

    /**
     * Returns the first item, or null for a null or empty list.
     */
    private static Deployment getDeploymentFromList(DeploymentList dList) {
        if ( dList != null && dList.getItems() != null ) {
            for ( Deployment dep : dList.getItems())  {
                return dep;
            }
        }
        return null;
    }

}
