/*
 * Checks that KubeNode.buildKubeNode and KubePod.buildKubePod turn fabric8 Node and Pod objects
 * into the project's summaries: node readiness, role, allocatable amounts and address, and pod
 * request and limit totals, restarts and status text. Two static helpers build the fixtures, and
 * each test converts one and asserts on the getters.
 */
package com.seltarex.kube.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.seltarex.kube.data.node.KubeNode;
import com.seltarex.kube.data.pod.KubePod;

import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.Quantity;

import org.junit.Test;

public class KubeDataTest {

    /**
     * One node labelled with the master role, one InternalIP address, a Ready condition whose
     * status is the argument, and allocatable pods and memory. Only the Ready status changes
     * between calls.
     */
    private static Node node(String readyStatus) {
        return new NodeBuilder().withNewMetadata().withName("n1").addToLabels("kubernetes.io/role", "master").endMetadata()
                .withNewStatus().addNewAddress("10.0.0.1", "InternalIP")
                .addNewCondition().withType("Ready").withStatus(readyStatus)
                .withLastHeartbeatTime("2026-01-01T00:00:00Z").withLastTransitionTime("2026-01-01T00:00:00Z").endCondition()
                .addToAllocatable("pods", new Quantity("110")).addToAllocatable("memory", new Quantity("4Gi"))
                .endStatus().build();
    }

    @Test
    public void nodeIsReadyOnlyWhenReadyConditionIsTrue() {
        // The Ready condition is "True" here, so the status must read "Ready". The role comes from
        // the kubernetes.io/role label. The allocatable quantities come back as the text they were
        // given.
        KubeNode kubeNode = KubeNode.buildKubeNode(node("True"));
        assertEquals("Ready", kubeNode.getStatus());
        assertEquals("master", kubeNode.getNodeType());
        assertEquals("110", kubeNode.getAllocatable().get("pods").getTotalAmount());
        assertEquals("4Gi", kubeNode.getAllocatable().get("memory").getTotalAmount());
        assertEquals("10.0.0.1", kubeNode.getAddresses().get(0).getAddress());
        // A Ready condition of "Unknown" gives "Not Ready", so only "True" counts as ready.
        assertEquals("Not Ready", KubeNode.buildKubeNode(node("Unknown")).getStatus());
    }

    /**
     * Returns the builder rather than the pod so that a test can call editStatus and add container
     * statuses before building. There are two containers: memory requests of 256Mi and 128Mi, cpu
     * requests of 250m and 500m, and memory limits of 1Gi and 512Mi.
     */
    private static PodBuilder pod(String phase) {
        return new PodBuilder().withNewMetadata().withName("p1").withNamespace("ns").endMetadata()
                .withNewSpec().withContainers(
                        new ContainerBuilder().withName("a").withNewResources()
                                .addToRequests("memory", new Quantity("256Mi")).addToRequests("cpu", new Quantity("250m"))
                                .addToLimits("memory", new Quantity("1Gi")).endResources().build(),
                        new ContainerBuilder().withName("b").withNewResources()
                                .addToRequests("memory", new Quantity("128Mi")).addToRequests("cpu", new Quantity("500m"))
                                .addToLimits("memory", new Quantity("512Mi")).endResources().build())
                .endSpec().withNewStatus().withPhase(phase).endStatus();
    }

    @Test
    public void podSumsRequestsAndLimitsOverContainers() {
        KubePod kubePod = KubePod.buildKubePod(pod("Running").build());
        // 256Mi plus 128Mi gives 384Mi, and 250m plus 500m gives 750m.
        assertEquals("384Mi", kubePod.getPodRequests().get("memory").getAmountUsed());
        assertEquals("750m", kubePod.getPodRequests().get("cpu").getAmountUsed());
        // 1Gi is 1024Mi, so with 512Mi the limit total is 1536Mi, written in Mi rather than Gi. No
        // cpu limit is set, so none is checked.
        assertEquals("1536Mi", kubePod.getPodLimits().get("memory").getAmountUsed());
        assertEquals("Running", kubePod.formattedStatus());
    }

    @Test
    public void podStatusMessagePrefersWaitingOverTerminated() {
        // The one container status holds both a waiting and a terminated state, so that the
        // expected text shows the waiting reason winning. Its restart count of 2 is expected back
        // from getRestarts.
        Pod waiting = pod("Pending").editStatus().addNewContainerStatus().withRestartCount(2).withNewState()
                .withNewWaiting().withReason("ImagePullBackOff").endWaiting()
                .withNewTerminated().withReason("Error").endTerminated().endState().endContainerStatus().endStatus().build();
        KubePod kubePod = KubePod.buildKubePod(waiting);
        assertEquals("Waiting: ImagePullBackOff", kubePod.formattedStatus());
        assertEquals(Integer.valueOf(2), kubePod.getRestarts());

        // With only a terminated state, its reason is what the status text shows.
        Pod terminated = pod("Failed").editStatus().addNewContainerStatus().withNewState()
                .withNewTerminated().withReason("OOMKilled").endTerminated().endState().endContainerStatus().endStatus().build();
        assertEquals("Terminated: OOMKilled", KubePod.buildKubePod(terminated).formattedStatus());
        // A Pending pod with no container statuses gives null, while the Running pod above gave
        // its phase.
        assertNull(KubePod.buildKubePod(pod("Pending").build()).formattedStatus());
    }
}
