/*
 * Turns a fabric8 PodList into KubePod objects and, on request, attaches each pod's CPU, memory
 * and uptime read from KubeUsageClient metrics. The static getPod and getPodsForNode take every
 * input as a parameter. They differ in which namespace the metrics are requested for: getPod uses
 * the namespace passed in, and getPodsForNode uses each pod's own. findPodUsage gathers the three
 * metrics into a ResourceUsage. watchPodLog streams a pod's log to standard output through the
 * client set in the constructor.
 */
package com.seltarex.kube.helper;

import com.seltarex.kube.client.PaasClient;
import com.seltarex.kube.data.pod.KubePod;
import com.seltarex.kube.usage.KubeMetric;
import com.seltarex.kube.usage.KubeUsageClient;
import com.seltarex.kube.usage.ResourceUsage;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.LogWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PodHelper {
    private static final Logger logger = LoggerFactory.getLogger(PodHelper.class);
    private PaasClient kubeClient = null;
    private KubernetesClient client = null;
    private KubeUsageClient kubeUsageClient = null;


    public PodHelper(PaasClient kubeClient, KubernetesClient client, KubeUsageClient kubeUsageClient) {
        this.client = client;
        this.kubeUsageClient = kubeUsageClient;
        this.kubeClient = kubeClient;
    }

    /**
     * pList must not be null because its items are iterated. The result holds one KubePod per pod,
     * in list order. With getUsage false no metric calls are made. With getUsage true every pod's
     * metrics are requested under the namespace argument, so pList is expected to hold pods of
     * that namespace.
     */
    public static List<KubePod> getPod(KubeUsageClient kubeUsageClient, String masterUri, PodList pList,
                                        Map<String,String> labels, String namespace, NodeList nodes, boolean getUsage) {
        List<KubePod> podList = new ArrayList<>();
        for ( Pod pod : pList.getItems()) {
            KubePod kubePod = KubePod.buildKubePod(pod);
            if ( getUsage ) {
                ResourceUsage resourceUsage = findPodUsage(kubeUsageClient, masterUri, pod.getMetadata().getName(), namespace);
                if (pod.getSpec().getNodeName() != null) {
                    Node node = getNodeByName(pod.getSpec().getNodeName(), nodes);
                    Integer usage = resourceUsage.getCpuUsage();
                    if (usage != null) {
                        Quantity cpuQuantity = node.getStatus().getCapacity().get("cpu");
                        Integer totalCpu = new Integer(cpuQuantity.getAmount());
                        double per = usage / totalCpu;
                    }
                }

                // Usage is attached whether or not the pod has a node name set.
                kubePod.setUsage(resourceUsage);
            }
            podList.add(kubePod);
        }

        return podList;
    }

    /**
     * Searches the nodes one by one by name and returns null when none matches. name must not be
     * null, because equals is called on it.
     */
    private static Node getNodeByName(String name, NodeList nodes ) {
        for ( Node node : nodes.getItems()) {
            if ( name.equals(node.getMetadata().getName()) ) {
                return node;
            }
        }

        return null;
    }

    /**
     * Builds the app and org label map and hands it, along with the list, namespace, nodes and
     * flag, to the static getPod. No instance field is read.
     */
    public List<KubePod> getPod(KubeUsageClient kubeUsageClient, String masterUri, PodList pList,
                                        String namespace, String appName, String org, NodeList nodes, boolean getUsage) {
        Map<String,String> labels = new HashMap<>();
        labels.put("app", appName);
        labels.put("org", org);

        return getPod(kubeUsageClient, masterUri, pList, labels, namespace, nodes, getUsage);
    }

    /**
     * Unlike getPod, each pod's usage is requested under the namespace in its own metadata, so a
     * single list may span several namespaces. Node data is not consulted.
     */
    public static List<KubePod> getPodsForNode(KubeUsageClient kubeUsageClient, String masterUri, PodList pList,
                                               String namespace, boolean getUsage) {
        List<KubePod> podList = new ArrayList<>();
        for ( Pod pod : pList.getItems()) {
            KubePod kubePod = KubePod.buildKubePod(pod);
            if ( getUsage ) {
                ResourceUsage resourceUsage = findPodUsage(kubeUsageClient, masterUri, pod.getMetadata().getName(),pod.getMetadata().getNamespace());
                kubePod.setUsage(resourceUsage);
            }
            podList.add(kubePod);
        }

        return podList;
    }


    public void watchPodLog() {
        System.out.println("Log of pod ingress-nginx-1776746671-8m3nh in defaut is:");
        System.out.println("----------------------------------------------------------------");
        // tailingLines(20) starts the stream at the last 20 lines. watchLog then keeps copying new
        // lines to System.out until the try-with-resources closes the watch after the five-second
        // sleep.
        try (LogWatch watch = client.pods().inNamespace("defaut").withName("ingress-nginx-1776746671-8m3nh").tailingLines(20).watchLog(System.out)) {
            Thread.sleep(5000);
        } catch (Exception t) {
            // Any failure, including an interrupt during the sleep, is logged, and the method then
            // returns normally.
            logger.error(t.getMessage(),t);
        }
    }


    /**
     * Makes three metric calls per pod. The latest CPU value is cast to Integer, so a value of
     * another numeric type throws ClassCastException.
     */
    private static ResourceUsage findPodUsage(KubeUsageClient kubeUsageClient, String masterUri, String podName, String namespace)  {

        // Each metric is requested for resource type "pods" under the pod's name in the given
        // namespace, so the three calls differ only in the metric name.
        KubeMetric cpuUsage = kubeUsageClient.getMetric(masterUri, namespace,  "pods", podName,
                "cpu-usage");
        KubeMetric memoryUsage = kubeUsageClient.getMetric(masterUri, namespace,  "pods", podName,
                "memory-usage");
        KubeMetric uptimeUsage = kubeUsageClient.getMetric(masterUri, namespace,  "pods", podName,
                "uptime");
        ResourceUsage resourceUsage = new ResourceUsage();
        resourceUsage.setCpuUsage((Integer) cpuUsage.findLatestValue());
        // Memory, in bytes, and uptime come as Integer, or as Long once past the int range.
        resourceUsage.setMemoryUsage(toLong(memoryUsage.findLatestValue()));
        resourceUsage.setUptime(toLong(uptimeUsage.findLatestValue()));

        return resourceUsage;
    }

    /**
     * An Integer or Long metric value widened to Long. Any other type, or null, gives null.
     */
    private static Long toLong(Object value) {
        if ( value instanceof Integer ) {
            return ((Integer) value).longValue();
        } else if ( value instanceof Long ) {
            return (Long) value;
        }
        return null;
    }
}
