/*
 * Creates an Ingress that routes a host name to the Service of the same name, and reads Ingresses
 * back by name or by app and org labels. createIngress uses appName as the Ingress name and writes
 * the app and org labels, so both getIngress(appName) and getIngress(namespace, appName, org) can
 * find what it made. Every lookup keeps the first listed match through getIngressFromList, and
 * buildUrlList turns a found Ingress into its host names.
 */
package com.seltarex.kube.helper;

import com.seltarex.kube.client.PaasClient;

import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.extensions.DoneableIngress;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.api.model.extensions.IngressList;
import io.fabric8.kubernetes.api.model.extensions.IngressRule;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngressHelper {
    private static final Logger logger = LoggerFactory.getLogger(IngressHelper.class);
    private PaasClient kubeClient = null;
    private KubernetesClient client = null;

    public IngressHelper(PaasClient kubeClient, KubernetesClient client) {
        this.client = client;
        this.kubeClient = kubeClient;
    }

    /**
     * Builds one rule whose host is appName, a dot and baseRoute, so appName "shop" with baseRoute
     * "apps.local" gives "shop.apps.local". Its single path sends traffic to the Service named
     * appName. done() sends the create request in newNameSpace.
     */
    public void createIngress(String newNameSpace, String appName, String organization, String baseRoute,
                              Integer port ) {
        client.extensions().ingresses().inNamespace(newNameSpace).createNew()
                .withNewMetadata()
                .withName(appName)
                .addToLabels("app", appName)
                .addToLabels("org", organization)
                .endMetadata()
                .withNewSpec()
                .addNewRule()
                .withHost(appName + "." + baseRoute)
                .withNewHttp()
                .addNewPath()
                .withNewBackend()
                .withServiceName(appName)
                .withServicePort(new IntOrString(port))
                .endBackend()
                .endPath()
                .endHttp()
                .endRule()
                .endSpec()
                .done();
    }

    public Ingress getIngress(String name) {
        IngressList ingressList = client.extensions().ingresses().inAnyNamespace()
                .withField("metadata.name", name)
                .list();
        return getIngressFromList(ingressList);
    }

    public static Ingress getIngress(MixedOperation<Ingress, IngressList, DoneableIngress,
            Resource<Ingress, DoneableIngress>> ingresses, String appName) {
        // Searches every namespace by metadata.name. If two namespaces hold an Ingress with this
        // name, the first one listed is returned.
        IngressList ingressList = ingresses.inAnyNamespace()
                .withField("metadata.name", appName)
                .list();
        return getIngressFromList(ingressList);
    }

    /**
     * Matches Ingresses in the given namespace that carry both the app and org labels, as
     * createIngress sets them.
     */
    public Ingress getIngress(String namespace, String appName, String org) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", appName);
        labels.put("org", org);

        IngressList ingressList = client.extensions().ingresses().inNamespace(namespace)
                .withLabels(labels)
                .list();

       return getIngressFromList(ingressList);
    }

    /**
     * Collects the host of each rule in rule order, as bare host names with no scheme or path. A
     * null ingress, or one with no rules, gives an empty list rather than null.
     */
    public static List<String> buildUrlList(Ingress ingress) {
        List<String> uris = new ArrayList<>();
        if ( ingress != null && ingress.getSpec().getRules() != null && ingress.getSpec().getRules().size() > 0 ) {
            for ( IngressRule ingressRule : ingress.getSpec().getRules())  {
                uris.add(ingressRule.getHost());
            }
            return uris;
        }
        return uris;
    }

    /**
     * Returns the first listed Ingress, or null for a null or empty list.
     */
    private static Ingress getIngressFromList(IngressList ingressList) {
        if ( ingressList != null && ingressList.getItems() != null ) {
            for ( Ingress ing : ingressList.getItems())   {
                return ing;
            }
        }
        return null;
    }
}
