/*
 * Starts the KubeApiServerStandIn server once for each test class, over a fresh temporary log
 * directory, and keeps a plain fabric8 client pointed at it to put input in and read results out.
 * The node, pod and event helpers create objects with fixed fields through that client. printedBy
 * captures console output, and loggedAdded searches the lines handed to the logger. JUnit runs
 * startStandIn before a subclass's own @BeforeClass methods, so those can already use masterUrl
 * and cluster.
 */
package com.seltarex.kube;

import com.seltarex.kube.standin.KubeApiServerStandIn;

import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.EventBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the API server stand-in for a test class and gives a plain fabric8 client to put input
 * into it and to read what a job left there.
 */
public abstract class StandInTestBase {

    protected static KubeApiServerStandIn standIn;
    protected static String masterUrl;
    /**
     * Directory whose namespace/pod.log files the server serves as pod logs; tests write into it
     * directly.
     */
    protected static Path logsDir;
    protected static KubernetesClient cluster;
    /**
     * Synchronized because logger calls may come from client threads; loggedAdded still has to
     * lock it while it streams.
     */
    protected static final List<String> logged = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void startStandIn() throws Exception {
        // The list is static and shared by every subclass in the same JVM, so lines from an
        // earlier test class are dropped here.
        logged.clear();
        logsDir = Files.createTempDirectory("pod-logs");
        standIn = new KubeApiServerStandIn(logsDir);
        masterUrl = standIn.start(0);
        cluster = new DefaultKubernetesClient(new ConfigBuilder().withMasterUrl(masterUrl).build());
    }

    @AfterClass
    public static void stopStandIn() {
        // The client is closed before the server stops, so it is not left connected to a server
        // that is gone.
        cluster.close();
        standIn.stop();
    }

    /**
     * ready becomes the status of the Ready condition, so callers choose between a ready node
     * ("True") and one that isn't.
     */
    protected static Node node(String name, String ready) {
        return cluster.nodes().create(new NodeBuilder().withNewMetadata().withName(name)
                .addToLabels("kubernetes.io/role", "node").endMetadata().withNewSpec().withPodCIDR("10.244.0.0/24").endSpec()
                .withNewStatus().addNewAddress("10.0.0.1", "InternalIP").withNewNodeInfo().withKubeletVersion("v1.9.3").endNodeInfo()
                .addNewCondition().withType("Ready").withStatus(ready).withReason("KubeletReady")
                .withLastHeartbeatTime("2026-12-01T10:00:00Z").withLastTransitionTime("2026-11-01T10:00:00Z").endCondition()
                .addToAllocatable("pods", new Quantity("110")).addToAllocatable("cpu", new Quantity("4"))
                .addToAllocatable("memory", new Quantity("8Gi")).addToCapacity("cpu", new Quantity("4")).endStatus().build());
    }

    protected static Pod pod(String namespace, String name, String nodeName, Map<String, String> labels) {
        // 256Mi is the memory request whenever a test doesn't pass its own.
        return pod(namespace, name, nodeName, labels, "256Mi");
    }

    protected static Pod pod(String namespace, String name, String nodeName, Map<String, String> labels, String memory) {
        return cluster.pods().inNamespace(namespace).create(new PodBuilder().withNewMetadata().withName(name)
                .withLabels(labels).endMetadata().withNewSpec().withNodeName(nodeName).addNewContainer().withName("c")
                .withNewResources().addToRequests("cpu", new Quantity("250m")).addToRequests("memory", new Quantity(memory))
                .endResources().endContainer().endSpec()
                .withNewStatus().withPhase("Running").withStartTime("2026-12-01T10:00:00Z").endStatus().build());
    }

    /** Stores an event about a pod, by its name and uid, in the pod's namespace. */
    protected static Event event(String namespace, String name, String podName, String podUid, String reason) {
        // podUid may be null, as the deploy test passes, leaving only the pod's name to tie the
        // event to it.
        return cluster.events().inNamespace(namespace).create(new EventBuilder().withNewMetadata().withName(name).endMetadata()
                .withNewInvolvedObject().withKind("Pod").withName(podName).withNamespace(namespace).withUid(podUid)
                .endInvolvedObject().withType("Normal").withReason(reason).withMessage(reason).withCount(1)
                .withFirstTimestamp("2026-12-01T10:00:00Z").withLastTimestamp("2026-12-01T10:00:05Z").build());
    }

    /** What the job printed to standard output and standard error (where the logs go) while it ran. */
    protected static String printedBy(Runnable job) {
        // The current streams are kept so they can be restored in the finally block even if the
        // job throws.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // Runs after setOut, so System.out is already the capturing stream and standard error goes
        // into the same buffer.
        System.setErr(System.out);
        try {
            job.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }

    /** Whether the external logger was handed the watch's ADDED line for the named event. */
    protected static boolean loggedAdded(String eventName) {
        synchronized (logged) {
            // Iterating a synchronized list needs the list's own lock. The trailing comma after
            // the name stops "x.killed" from also matching a longer name such as "x.killed2".
            return logged.stream().anyMatch(line -> line.startsWith("ADDED: ") && line.contains("name=" + eventName + ","));
        }
    }
}
