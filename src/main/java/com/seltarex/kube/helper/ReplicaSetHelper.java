/*
 * Finds one ReplicaSet in a namespace by label selector, through either the constructor's client
 * or an operation the caller passes, and returns the first listed match or null. The app and org
 * overload builds the labels and delegates to the instance label lookup.
 */
package com.seltarex.kube.helper;

import com.seltarex.kube.client.PaasClient;

import io.fabric8.kubernetes.api.model.apps.DoneableReplicaSet;
import io.fabric8.kubernetes.api.model.apps.ReplicaSet;
import io.fabric8.kubernetes.api.model.apps.ReplicaSetList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;

import java.util.HashMap;
import java.util.Map;

public class ReplicaSetHelper {
    private PaasClient kubeClient = null;
    private KubernetesClient client = null;

    public ReplicaSetHelper(PaasClient kubeClient, KubernetesClient client) {
        this.client = client;
        this.kubeClient = kubeClient;
    }

    /**
     * Reads from the client's extensions API group, and only ReplicaSets that carry every given
     * label match. The loop returns on its first pass, so a null or empty list yields null.
     */
    public ReplicaSet getReplicaSets(Map<String,String> labels, String namespace ) {
        ReplicaSetList rsList = client.extensions().replicaSets().inNamespace(namespace)
                .withLabels(labels)
                .list();
        if ( rsList != null && rsList.getItems() != null ) {
            for ( ReplicaSet rs : rsList.getItems()) {
                return rs;
            }
        }
        return null;
    }

    public static ReplicaSet getReplicaSets(MixedOperation<ReplicaSet,
            ReplicaSetList, DoneableReplicaSet, RollableScalableResource<ReplicaSet, DoneableReplicaSet>> replicaSets,
                                            Map<String,String> labels, String namespace ) {
        // Uses the same first-match rule as the instance lookup, scoped by the passed operation
        // plus the namespace.
        ReplicaSetList rsList = replicaSets.inNamespace(namespace)
                .withLabels(labels)
                .list();
        if ( rsList != null && rsList.getItems() != null ) {
            for ( ReplicaSet rs : rsList.getItems()) {
                return rs;
            }
        }
        return null;
    }

    /**
     * Both labels are always put, so a match must carry app and org with exactly these values.
     */
    public ReplicaSet getReplicaSets(String namespace, String appName, String org ) {
        Map<String,String> labels = new HashMap<>();
        labels.put("app", appName);
        labels.put("org", org);

        return getReplicaSets(labels, namespace);
    }



}
