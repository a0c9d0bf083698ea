/*
 * Finds one Kubernetes Service, either by metadata.name across all namespaces or by app and org
 * labels in one namespace. It also reads the address a load balancer has given that Service. Each
 * lookup keeps the first listed match through getServiceFromList. getLoadBalancer and
 * getExternalIp read the first load balancer ingress entry of a found Service.
 */
package com.seltarex.kube.helper;

import com.seltarex.kube.client.PaasClient;

import io.fabric8.kubernetes.api.model.DoneableService;
import io.fabric8.kubernetes.api.model.LoadBalancerIngress;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.MixedOperation;
import io.fabric8.kubernetes.client.dsl.ServiceResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceHelper {
    private PaasClient kubeClient = null;
    private KubernetesClient client = null;

    public ServiceHelper(PaasClient kubeClient, KubernetesClient client) {
        this.client = client;
        this.kubeClient = kubeClient;
    }

    /**
     * Uses a field selector on metadata.name across every namespace. A name used in two namespaces
     * returns whichever Service is listed first.
     */
    public Service getService(String name ) {
        ServiceList sList = client.services().inAnyNamespace()
                .withField("metadata.name", name)
                .list();
        return getServiceFromList(sList);
    }

    public static Service getService(MixedOperation<Service, ServiceList, DoneableService,
            ServiceResource<Service, DoneableService>> mixedOperation, String name) {
        ServiceList sList = mixedOperation.inAnyNamespace()
                .withField("metadata.name", name)
                .list();
        return getServiceFromList(sList);
    }

    /**
     * Here name is matched against the app label, not against metadata.name. A null name or org
     * leaves that label out of the selector.
     */
    public Service getService(String namespace, String name, String org) {
        Map<String, String> labels = new HashMap<>();
        if ( name != null ) {
            labels.put("app", name);
        }
        if ( org != null ) {
            labels.put("org", org);
        }
        ServiceList sList = client.services().inNamespace(namespace)
                .withLabels(labels)
                .list();
        return getServiceFromList(sList);
    }


    /**
     * Returns the hostname of the first load balancer ingress entry, or null for a null service or
     * an empty entry list. An entry that reports only an IP gives a null hostname.
     */
    public static String getLoadBalancer(Service service) {
        if ( service != null ) {
            List<LoadBalancerIngress> lbList = service.getStatus().getLoadBalancer().getIngress();
            for( LoadBalancerIngress lbIngress : lbList ) {
                return lbIngress.getHostname();
            }
        }
        return null;
    }


    /**
     * Reads the same first entry as getLoadBalancer but returns its IP, which is null when the
     * entry carries only a hostname.
     */
    public static String getExternalIp(Service service) {
        if ( service != null ) {
            List<LoadBalancerIngress> lbList = service.getStatus().getLoadBalancer().getIngress();
            for( LoadBalancerIngress lbIngress : lbList ) {
                return lbIngress.getIp();
            }
        }
        return null;
    }


    private static Service getServiceFromList(ServiceList sList) {
        if( sList != null && sList.getItems() != null ) {
            for ( Service service : sList.getItems()) {
                return service;
            }
        }
        return null;
    }
}
