/*
 * Runs KubeClient's jobs in OPENSHIFT mode against the API server that StandInTestBase starts,
 * then reads back what each job left in the cluster. One KubeClient and an OpenShiftClient view of
 * the shared cluster client are built once for the whole class. Each test puts its input in
 * through the base class helpers (nodes, pods, events), calls one or more jobs, and checks
 * deployment configs, services, ingresses, secrets or volumes through the plain clients. Each test
 * works in namespaces of its own, because the server and both clients last for the whole class.
 */
package com.seltarex.kube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.AppType;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.pod.KubePod;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.openshift.api.model.DeploymentConfig;
import io.fabric8.openshift.client.OpenShiftClient;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class OpenShiftJobsTest extends StandInTestBase {

    /**
     * Shared by every test; its logger is the base class's logged list, which loggedAdded scans.
     */
    private static KubeClient openShift;
    private static OpenShiftClient configs;

    /**
     * JUnit runs the base class's startStandIn before this method, so masterUrl and cluster are
     * already set here.
     */
    @BeforeClass
    public static void connect() {
        openShift = new KubeClient("OPENSHIFT", masterUrl, "developer", "secret", "apps", logged::add);
        // The same connection seen through the OpenShift API, needed to read DeploymentConfig
        // objects that the plain client has no accessor for.
        configs = cluster.adapt(OpenShiftClient.class);
    }

    /**
     * Builds on KubernetesJobsTest's deploy description; a null baseRoute is what the tests use to
     * get a LoadBalancer service with no ingress.
     */
    private static AppDeploy app(String namespace, String name, String baseRoute) {
        AppDeploy app = KubernetesJobsTest.app(namespace, name);
        app.setBaseRoute(baseRoute);
        return app;
    }

    /**
     * Returns null when no such config exists, which the delete and close tests rely on.
     */
    private static DeploymentConfig config(String namespace, String name) {
        return configs.deploymentConfigs().inNamespace(namespace).withName(name).get();
    }

    @Test
    public void clusterStatusPrintsEveryNodeWithItsPods() throws Exception {
        node("os-node", "True");
        pod("kube-system", "heapster-os", "os-node", Collections.singletonMap("k8s-app", "heapster"));
        // getNodeWithStatus must return something, and its console output must name the node and
        // its pod.
        String printed = printedBy(() -> assertNotNull(openShift.getNodeWithStatus()));
        assertTrue(printed.contains("Node Name: os-node"));
        assertTrue(printed.contains("Pod Name: heapster-os NameSpace: kube-system"));
    }

    @Test
    public void deployAppMakesDeploymentConfigServiceAndRouteChoice() {
        // The namespace and an event already exist before the deploy, so the deploy's event watch
        // should hand the logger an ADDED line for that event.
        cluster.namespaces().createNew().withNewMetadata().withName("os-lb").endMetadata().done();
        event("os-lb", "backend-old.killed", "backend-old", null, "Killing");
        openShift.deployApp(app("os-lb", "Backend", null));
        assertTrue(loggedAdded("backend-old.killed"));
        DeploymentConfig config = config("os-lb", "Backend");
        assertEquals("ConfigChange", config.getSpec().getTriggers().get(0).getType());
        assertEquals("My-Org", config.getSpec().getTemplate().getMetadata().getLabels().get("org"));
        assertEquals("LoadBalancer", cluster.services().inNamespace("os-lb").withName("Backend").get().getSpec().getType());
        assertNull(cluster.extensions().ingresses().inNamespace("os-lb").withName("Backend").get());
        assertTrue(logged.contains("Creating Deployment..."));

        // With a base route, the service gets no LoadBalancer type and an ingress takes over, with
        // host name + "." + baseRoute, here "front.apps.example".
        AppDeploy routed = app("os-route", "front", "apps.example");
        routed.setEnableStickySession(true);
        openShift.deployApp(routed);
        assertNull(cluster.services().inNamespace("os-route").withName("front").get().getSpec().getType());
        Ingress ingress = cluster.extensions().ingresses().inNamespace("os-route").withName("front").get();
        assertEquals("front.apps.example", ingress.getSpec().getRules().get(0).getHost());
        assertEquals("cookie", ingress.getMetadata().getAnnotations().get("ingress.kubernetes.io/affinity"));

        // Deploying the same app again with a new base route must replace the ingress rule, giving
        // "front.shop.example" rather than keeping the old host.
        routed.setBaseRoute("shop.example");
        openShift.deployApp(routed);
        ingress = cluster.extensions().ingresses().inNamespace("os-route").withName("front").get();
        assertEquals("front.shop.example", ingress.getSpec().getRules().get(0).getHost());
    }

    @Test
    public void scaleAppFindsTheConfigInItsNamespace() {
        openShift.deployApp(app("os-scale", "worker", null));
        openShift.scaleApp("os-scale", "worker", 4);
        assertEquals(Integer.valueOf(4), config("os-scale", "worker").getSpec().getReplicas());
    }

    @Test
    public void findApplicationGathersPodsEventsAndUsage() {
        // The lookup gets no namespace, so it has to find "catalog" in "apps" itself; the "orders"
        // pod shares the namespace and node but carries another deployment-config label, so it
        // must be left out.
        node("os-find-node", "True");
        openShift.deployApp(app("apps", "catalog", "apps.example"));
        Pod pod = pod("apps", "catalog-1-x", "os-find-node", Collections.singletonMap("openshift.io/deployment-config.name", "catalog"));
        pod("apps", "orders-1-y", "os-find-node", Collections.singletonMap("openshift.io/deployment-config.name", "orders"));
        event("apps", "catalog-1-x.started", "catalog-1-x", pod.getMetadata().getUid(), "Started");

        KubeApplication found = openShift.findApplication("catalog", true);
        assertEquals(Integer.valueOf(1), found.getRunningInstances());
        assertEquals("catalog.apps.example", found.getUris().get(0));
        assertEquals(1, found.getPodList().size());
        KubePod kubePod = found.getPodList().get(0);
        assertEquals("catalog-1-x", kubePod.getName());
        assertEquals("Started", kubePod.getEvents().get(0).getReason());
        // 250 is the pod's 250m CPU request expressed in millicores.
        assertEquals(Integer.valueOf(250), kubePod.getUsage().getCpuUsage());

        // The other two lookup overloads, with the namespace and with namespace plus org label,
        // must reach the same config.
        assertEquals("catalog", openShift.findApplicationWithNamespace("catalog", "apps", false).getName());
        assertEquals("catalog", openShift.findApplication("apps", "catalog", "My-Org", false).getName());
    }

    @Test
    public void findApplicationByAppAndOrgLabels() {
        // The config's name differs from its app label, so the lookup can only succeed by matching
        // the app and org labels.
        configs.deploymentConfigs().inNamespace("os-labels").createNew().withNewMetadata().withName("billing-v2")
                .addToLabels("app", "billing").addToLabels("org", "acme").endMetadata().withNewSpec().withReplicas(2)
                .withNewTemplate().withNewSpec().addNewContainer().withName("c").withImage("busybox").withNewResources().endResources().endContainer().endSpec()
                .endTemplate().endSpec().done();
        assertEquals("billing-v2", openShift.findApplication("os-labels", "billing", "acme", false).getName());
    }

    @Test
    public void plainResourceJobsReachTheCluster() throws Exception {
        node("os-named", "True");
        assertEquals("os-named", openShift.getNodeByName("os-named").getName());

        pod("os-plain", "tool-1", "os-named", Collections.singletonMap("app", "tool"));
        // The server serves a pod's log from logsDir/namespace/pod.log, so this file becomes
        // tool-1's log.
        Files.createDirectories(logsDir.resolve("os-plain"));
        Files.write(logsDir.resolve("os-plain").resolve("tool-1.log"), "ready".getBytes());
        assertEquals("ready", openShift.getLogs("os-plain", "tool-1"));

        openShift.createServiceWithYaml("os-plain", new ByteArrayInputStream(
                "apiVersion: v1\nkind: Service\nmetadata:\n  name: yaml-os\nspec:\n  ports:\n  - port: 80\n".getBytes()));
        assertNotNull(cluster.services().inNamespace("os-plain").withName("yaml-os").get());

        openShift.createPersistentVolumeNfsClaim("os-plain", "store", "os-share", "2Gi", "nfs");
        // The expected NFS server joins the fifth and second arguments: "nfs" + "." + "store" +
        // ".svc.cluster.local".
        assertEquals("nfs.store.svc.cluster.local", openShift.getPersistentVolume("os-share").getSpec().getNfs().getServer());
        assertNotNull(openShift.getPersistentVolumeNfsClaim("os-plain", "os-share"));
    }

    @Test
    public void deleteApplicationRemovesItsNamespace() {
        openShift.deployApp(app("os-gone", "temp", null));
        // Deleting by name alone is expected to drop the whole namespace; the two-argument form
        // below is checked only for its config.
        openShift.deleteApplication("temp");
        assertNull(cluster.namespaces().withName("os-gone").get());

        openShift.deployApp(app("os-gone-too", "temp2", null));
        openShift.deleteApplication("os-gone-too", "temp2");
        assertNull(config("os-gone-too", "temp2"));
    }

    @Test
    public void updateAppCertReplacesTheSecret() {
        // The secret starts with an old crt value and the service already exists, so updateAppCert
        // has to overwrite the secret data and add an ingress for site.apps.example.
        cluster.secrets().inNamespace("os-cert").create(new io.fabric8.kubernetes.api.model.SecretBuilder().withNewMetadata()
                .withName("site-tls").endMetadata().addToData("tls.crt", "b2xk").build());
        cluster.services().inNamespace("os-cert").create(new ServiceBuilder().withNewMetadata().withName("site").endMetadata().build());
        AppDeploy app = app("os-cert", "site", "apps.example");
        app.setTlsSecret("site-tls");
        app.setTlsKeyFile("a2V5");
        app.setTlsCrtFile("bmV3");
        openShift.updateAppCert(app);
        assertEquals("bmV3", cluster.secrets().inNamespace("os-cert").withName("site-tls").get().getData().get("tls.crt"));
        assertEquals("site.apps.example", cluster.extensions().ingresses().inNamespace("os-cert").withName("site").get().getSpec().getRules().get(0).getHost());
    }

    @Test
    public void closeEndsBothConnections() {
        // Built without a logger; after close, a deploy must fail with KubernetesClientException
        // and leave no config behind.
        KubeClient closing = new KubeClient("OPENSHIFT", masterUrl, "developer", "secret", "apps");
        closing.close();
        try {
            closing.deployApp(app("os-closed", "late", null));
            fail("a deploy through a closed client reports its failure");
        } catch (KubernetesClientException expected) {
        }
        assertNull(config("os-closed", "late"));
    }
}
