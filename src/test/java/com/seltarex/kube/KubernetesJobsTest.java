package com.seltarex.kube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.AppType;
import com.seltarex.kube.data.KubePort;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.NfsVolume;
import com.seltarex.kube.data.Volume;
import com.seltarex.kube.data.VolumeMount;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.node.KubeNode;
import com.seltarex.kube.data.pod.KubePod;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class KubernetesJobsTest extends StandInTestBase {

    private static KubeClient kube;

    @BeforeClass
    public static void connect() {
        kube = new KubeClient("KUBERNETES", masterUrl, "admin", "secret", "default", logged::add);
    }

    private static Map<String, String> labels(String app, String org) {
        Map<String, String> labels = new HashMap<>();
        labels.put("app", app);
        labels.put("org", org);
        labels.put("deployer", "briq");
        return labels;
    }

    static AppDeploy app(String namespace, String name) {
        AppDeploy app = new AppDeploy();
        app.setNameSpace(namespace);
        app.setAppName(name);
        app.setAppType(AppType.APP);
        app.setOrgId("My Org");
        app.setOrganization("My-Org");
        app.setImage("nginx:1.15");
        app.setPort(8080);
        app.setMemory("512Mi");
        app.setBaseRoute("apps.example");
        return app;
    }

    @Test
    public void clusterStatusSumsNodesPodsHeapsterAndIngress() {
        cluster.nodes().list().getItems().forEach(other -> cluster.nodes().withName(other.getMetadata().getName()).delete());
        node("status-a", "True");
        node("status-b", "False");
        pod("kube-system", "heapster-7d9", "status-a", labels("heapster", "sys"));
        pod("kube-system", "dns-1", "status-a", labels("dns", "sys"));
        pod("other", "worker-1", "status-b", labels("worker", "sys"));
        cluster.services().inNamespace("kube-system").create(new ServiceBuilder().withNewMetadata().withName("nginx-ingress")
                .endMetadata().withNewSpec().addNewPort().withPort(80).endPort().endSpec()
                .withNewStatus().withNewLoadBalancer().addNewIngress().withIp("192.0.2.10").endIngress().endLoadBalancer().endStatus().build());

        KubeStatus status = kube.getNodeWithStatus();
        assertEquals(Integer.valueOf(2), status.getNodeCount());
        assertEquals(Integer.valueOf(3), status.getPodsDeployed());
        assertEquals(Integer.valueOf(220), status.getTotalAvailablePods());
        assertTrue(status.getFoundHeapster());
        assertTrue(status.getFoundIngress());
        assertEquals("192.0.2.10", status.getDnsIpAddr());
        assertEquals("Ready", status.getNodes().get(0).getStatus());
        assertEquals("Not Ready", status.getNodes().get(1).getStatus());
        assertEquals("KubeletReady", status.getNodes().get(0).getConditions().get(0).getReason());
        assertEquals("10.0.0.1", status.getNodes().get(1).getAddresses().get(0).getAddress());
    }

    @Test
    public void nodeIsFoundByNameAmongSeveral() throws Exception {
        node("lookup-1", "True");
        node("lookup-2", "False");
        KubeNode found = kube.getNodeByName("lookup-2");
        assertEquals("lookup-2", found.getName());
        assertEquals("Not Ready", found.getStatus());
        assertEquals("v1.9.3", found.getNodeInfo().getKubeletVersion());

        // a client certificate and key, made as kubeadm's admin.conf holds them
        Path keyStoreFile = Files.createTempDirectory("client-cert").resolve("admin.p12");
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "admin",
                "-keyalg", "RSA", "-dname", "CN=kubernetes-admin", "-keystore", keyStoreFile.toString(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(keyStoreFile), "changeit".toCharArray());
        Base64.Encoder base64 = Base64.getEncoder();
        String key = "-----BEGIN PRIVATE KEY-----\n" + base64.encodeToString(keyStore.getKey("admin", "changeit".toCharArray()).getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        KubeClient certified = new KubeClient("KUBERNETES", masterUrl, base64.encodeToString(keyStore.getCertificate("admin").getEncoded()),
                base64.encodeToString(key.getBytes(StandardCharsets.US_ASCII)), null, "default", null);
        assertEquals("lookup-1", certified.getNodeByName("lookup-1").getName());
        certified.close();
    }

    @Test
    public void deployAppCreatesEveryPartAndLogsProgress() {
        AppDeploy app = app("deploy-full", "Shop");
        app.setTlsSecret("shop-tls");
        app.setTlsKeyFile("a2V5");
        app.setTlsCrtFile("Y3J0");
        app.addEnvVar("DB_PASSWORD", "hunter22");
        app.setPassword("registry-pass");
        app.setEnableVolumes(true);
        Volume volume = new Volume();
        volume.setVolumeName("data");
        volume.setPvcName("data-claim");
        app.setVolume(volume);
        VolumeMount mount = new VolumeMount();
        mount.setVolumeName("data");
        mount.setVolumeMount("/data");
        mount.setVolumeSubdir("shop");
        app.addVolumeMount(mount);
        app.setEnableNfsVolumes(true);
        NfsVolume nfs = new NfsVolume();
        nfs.setStorageName("nfs-store");
        app.setNfsStorage(nfs);
        app.setSecurityContextPrivileged(true);
        app.setContainerCommand("init && run");
        app.setServiceType("NodePort");
        app.setEnableStickySession(true);
        cluster.namespaces().createNew().withNewMetadata().withName("deploy-full").endMetadata().done();
        event("deploy-full", "shop-old.killed", "shop-old", null, "Killing");
        assertFalse(printedBy(() -> kube.deployApp(app)).contains("hunter22"));
        String shown = app.toString();
        assertFalse(shown.contains("registry-pass") || shown.contains("hunter22") || shown.contains("a2V5"));

        assertEquals("My-Org", cluster.namespaces().withName("deploy-full").get().getMetadata().getLabels().get("org"));
        assertEquals("Y3J0", cluster.secrets().inNamespace("deploy-full").withName("shop-tls").get().getData().get("tls.crt"));
        assertNotNull(cluster.serviceAccounts().inNamespace("deploy-full").withName("shop").get());
        assertNotNull(cluster.configMaps().inNamespace("deploy-full").withName("nfs-server-conf").get().getData().get("share"));
        Deployment deployment = cluster.apps().deployments().inNamespace("deploy-full").withName("shop").get();
        assertEquals(Integer.valueOf(1), deployment.getSpec().getReplicas());
        Container container = deployment.getSpec().getTemplate().getSpec().getContainers().get(0);
        assertEquals("nginx:1.15", container.getImage());
        assertEquals(Integer.valueOf(8080), container.getPorts().get(0).getContainerPort());
        assertEquals("512Mi", container.getResources().getLimits().get("memory").getAmount());
        assertEquals("hunter22", container.getEnv().get(0).getValue());
        assertEquals("/data", container.getVolumeMounts().get(0).getMountPath());
        assertEquals("shop", container.getVolumeMounts().get(1).getSubPath());
        assertTrue(container.getSecurityContext().getPrivileged());
        assertEquals("init && run", container.getCommand().get(2));
        assertEquals(3, deployment.getSpec().getTemplate().getSpec().getVolumes().size());
        assertEquals("NodePort", cluster.services().inNamespace("deploy-full").withName("shop").get().getSpec().getType());
        Ingress ingress = cluster.extensions().ingresses().inNamespace("deploy-full").withName("shop").get();
        assertEquals("shop.apps.example", ingress.getSpec().getRules().get(0).getHost());
        assertEquals("cookie", ingress.getMetadata().getAnnotations().get("ingress.kubernetes.io/affinity"));
        assertTrue(logged.contains("Creating Deployment..."));
        assertTrue(logged.contains("Creating Ingress with sticky sessions..."));
        assertTrue(loggedAdded("shop-old.killed"));
    }

    @Test
    public void routeChoiceFollowsAppTypeCustomRouteAndStickyFlag() {
        AppDeploy custom = app("route-custom", "site");
        custom.setCustomRoute("www.example.org");
        kube.deployApp(custom);
        Ingress ingress = cluster.extensions().ingresses().inNamespace("route-custom").withName("site").get();
        assertEquals("www.example.org", ingress.getSpec().getRules().get(0).getHost());
        assertNull(ingress.getMetadata().getAnnotations().get("ingress.kubernetes.io/affinity"));

        AppDeploy database = app("route-db", "db");
        database.setAppType(AppType.DATABASE);
        kube.deployApp(database);
        assertNotNull(cluster.services().inNamespace("route-db").withName("db").get());
        assertNull(cluster.extensions().ingresses().inNamespace("route-db").withName("db").get());
    }

    @Test
    public void scaleAppChangesReplicas() {
        kube.deployApp(app("scale", "api"));
        kube.scaleApp("scale", "api", 3);
        assertEquals(Integer.valueOf(3), cluster.apps().deployments().inNamespace("scale").withName("api").get().getSpec().getReplicas());
    }

    @Test
    public void logsOfAPodAreRead() throws Exception {
        node("log-node", "True");
        pod("logs", "api-1", "log-node", labels("api", "o"));
        Files.createDirectories(logsDir.resolve("logs"));
        Files.write(logsDir.resolve("logs").resolve("api-1.log"), "started\n".getBytes());
        assertEquals("started\n", kube.getLogs("logs", "api-1"));
    }

    @Test
    public void namespacesAreCreatedAndDeletedWithTheirApps() {
        kube.createNamespace("plain-ns", "Big Org");
        assertEquals("Big-Org", cluster.namespaces().withName("plain-ns").get().getMetadata().getLabels().get("org"));
        kube.deleteNamespace("plain-ns");
        assertNull(cluster.namespaces().withName("plain-ns").get());

        kube.deployApp(app("doomed", "gone"));
        kube.deleteApplication("gone");
        assertNull(cluster.namespaces().withName("doomed").get());
        assertNull(cluster.apps().deployments().inNamespace("doomed").withName("gone").get());
    }

    @Test
    public void persistentVolumesClaimsAndNfsClaims() {
        kube.createPersistentVolume("pv-a", "disk-a", "ext4", "10Gi");
        PersistentVolume volume = kube.getPersistentVolume("pv-a");
        assertEquals("disk-a", volume.getSpec().getGcePersistentDisk().getPdName());
        assertEquals("local", volume.getMetadata().getLabels().get("type"));
        assertEquals("Retain", volume.getSpec().getPersistentVolumeReclaimPolicy());
        volume.getSpec().setPersistentVolumeReclaimPolicy("Delete");
        kube.editPersistentVolume(volume);
        assertEquals("Delete", kube.getPersistentVolume("pv-a").getSpec().getPersistentVolumeReclaimPolicy());
        kube.deletePersistentVolume("pv-a");
        assertNull(kube.getPersistentVolume("pv-a"));

        kube.createPersistentVolumeClaim("claims", "claim-a", "pv-a", "1Gi", "local", "vol-a");
        assertEquals("local", kube.getPersistentVolumeClaim("claims", "claim-a").getSpec().getSelector().getMatchLabels().get("type"));
        assertEquals("vol-a", kube.getPersistentVolumeClaim("claims", "claim-a").getSpec().getVolumeName());
        kube.deletePersistentVolumeClaim("claims", "claim-a");
        assertNull(kube.getPersistentVolumeClaim("claims", "claim-a"));

        kube.createPersistentVolumeNfsClaim("claims", "storage", "shared", "5Gi", "nfs");
        assertEquals("nfs.storage.svc.cluster.local", kube.getPersistentVolume("shared").getSpec().getNfs().getServer());
        assertEquals("ReadWriteMany", kube.getPersistentVolumeNfsClaim("claims", "shared").getSpec().getAccessModes().get(0));
        kube.deletePersistentVolumeNfsClaim("claims", "shared");
        assertNull(kube.getPersistentVolumeNfsClaim("claims", "shared"));
        assertNull(kube.getPersistentVolume("shared"));
    }

    @Test
    public void servicesAndDeploymentsAreCreatedFromYamlFiles() throws Exception {
        File service = File.createTempFile("service", ".yaml");
        Files.write(service.toPath(), "apiVersion: v1\nkind: Service\nmetadata:\n  name: yaml-svc\nspec:\n  ports:\n  - port: 80\n".getBytes());
        kube.createServiceWithYaml("yaml", service);
        assertEquals(Integer.valueOf(80), cluster.services().inNamespace("yaml").withName("yaml-svc").get().getSpec().getPorts().get(0).getPort());

        File deployment = File.createTempFile("deployment", ".yaml");
        Files.write(deployment.toPath(), ("apiVersion: apps/v1\nkind: Deployment\nmetadata:\n  name: yaml-dep\nspec:\n  replicas: 2\n"
                + "  template:\n    metadata:\n      labels:\n        app: yaml-dep\n    spec:\n      containers:\n      - name: c\n        image: busybox\n").getBytes());
        kube.createDeploymentWithYaml("yaml", deployment);
        assertEquals(Integer.valueOf(2), cluster.apps().deployments().inNamespace("yaml").withName("yaml-dep").get().getSpec().getReplicas());
    }

    @Test
    public void findApplicationGathersServicePodsEventsUsageAndHosts() {
        node("find-node", "True");
        AppDeploy app = app("find", "Store");
        app.setEnablePorts(true);
        app.setServiceType("LoadBalancer");
        for (String name : new String[] {"http", "admin"}) {
            KubePort port = new KubePort();
            port.setName(name);
            port.setPort(name.equals("http") ? 8080 : 9090);
            port.setHttpPort(name.equals("http"));
            app.addKubePort(port);
        }
        kube.deployApp(app);
        Pod pod = pod("find", "store-1", "find-node", labels("store", "My-Org"), "3Gi");
        event("find", "store-1.pulled", "store-1", pod.getMetadata().getUid(), "Pulled");

        KubeApplication found = kube.findApplication("STORE", true);
        assertEquals("store", found.getName());
        assertEquals("find", found.getNamespace());
        assertEquals("My-Org", found.getLabels().get("org"));
        assertEquals(Integer.valueOf(1), found.getTotalInstances());
        assertEquals(2, found.getKubeServicePorts().size());
        assertEquals("store.apps.example", found.getUris().get(0));
        KubePod kubePod = found.getPodList().get(0);
        assertEquals("Pulled", kubePod.getEvents().get(0).getReason());
        assertEquals(Integer.valueOf(250), kubePod.getUsage().getCpuUsage());
        assertEquals(Long.valueOf(3L * 1024 * 1024 * 1024), kubePod.getUsage().getMemoryUsage());
        assertTrue(kubePod.getUsage().getUptime() > 0);

        KubeApplication inNamespace = kube.findApplicationWithNamespace("store", "find", false);
        assertEquals("store", inNamespace.getName());
        assertNull(inNamespace.getPodList().get(0).getUsage());
        assertNull(kube.findApplicationWithNamespace("store", "elsewhere", false));
    }

    @Test
    public void updateAppCertReplacesSecretAndRebuildsIngress() {
        AppDeploy app = app("cert", "portal");
        app.setTlsSecret("portal-tls");
        app.setTlsKeyFile("b2xka2V5");
        app.setTlsCrtFile("b2xkY3J0");
        kube.deployApp(app);
        String oldIngress = cluster.extensions().ingresses().inNamespace("cert").withName("portal").get().getMetadata().getUid();

        app.setTlsKeyFile("bmV3a2V5");
        app.setTlsCrtFile("bmV3Y3J0");
        kube.updateAppCert(app);
        assertEquals("bmV3Y3J0", cluster.secrets().inNamespace("cert").withName("portal-tls").get().getData().get("tls.crt"));
        Ingress ingress = cluster.extensions().ingresses().inNamespace("cert").withName("portal").get();
        assertFalse(oldIngress.equals(ingress.getMetadata().getUid()));
        assertNotNull(ingress.getMetadata().getLabels().get("cert-update"));
        assertEquals("portal-tls", ingress.getSpec().getTls().get(0).getSecretName());
    }

    @Test
    public void twelveArgumentDeployFillsAnAppDeploy() {
        kube.deployApp("twelve", "Legacy", 8080, "nginx:1.15", "256Mi", "apps.example", "Old Org",
                Collections.singletonMap("MODE", "test"), "app", "legacy-tls", "legacy-dh", true);
        Deployment deployment = cluster.apps().deployments().inNamespace("twelve").withName("legacy").get();
        assertEquals("Old-Org", deployment.getMetadata().getLabels().get("org"));
        assertEquals("256Mi", deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits().get("memory").getAmount());
        Ingress ingress = cluster.extensions().ingresses().inNamespace("twelve").withName("legacy").get();
        assertEquals("legacy-tls", ingress.getSpec().getTls().get(0).getSecretName());
        assertEquals("cookie", ingress.getMetadata().getAnnotations().get("ingress.kubernetes.io/affinity"));

        kube.deleteApplication("twelve", "legacy");
        assertNull(cluster.namespaces().withName("twelve").get());
    }

    @Test
    public void namedPortsWithoutASinglePortGetServiceAndIngress() {
        AppDeploy app = app("named-ports", "multi");
        app.setPort(null);
        app.setEnablePorts(true);
        for (String name : new String[] {"metrics", "web"}) {
            KubePort port = new KubePort();
            port.setName(name);
            port.setPort(name.equals("web") ? 8080 : 9100);
            port.setProtocol(name.equals("web") ? "tcp" : null);
            port.setHttpPort(name.equals("web"));
            app.addKubePort(port);
        }
        kube.deployApp(app);
        assertEquals("TCP", cluster.services().inNamespace("named-ports").withName("multi").get().getSpec().getPorts().get(1).getProtocol());
        Ingress ingress = cluster.extensions().ingresses().inNamespace("named-ports").withName("multi").get();
        assertEquals(Integer.valueOf(8080), ingress.getSpec().getRules().get(0).getHttp().getPaths().get(0).getBackend().getServicePort().getIntVal());
    }

    private static InputStream yaml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void resourcesAreCreatedFromYamlStreams() {
        kube.createServiceWithYaml("streams", yaml("apiVersion: v1\nkind: Service\nmetadata:\n  name: s1\nspec:\n  ports:\n  - port: 81\n"));
        assertNotNull(cluster.services().inNamespace("streams").withName("s1").get());
        kube.createDeploymentWithYaml("streams", yaml("apiVersion: apps/v1\nkind: Deployment\nmetadata:\n  name: d1\nspec:\n  replicas: 1\n"));
        assertNotNull(cluster.apps().deployments().inNamespace("streams").withName("d1").get());

        String resources = "apiVersion: v1\nkind: ConfigMap\nmetadata:\n  name: settings\ndata:\n  level: %s\n---\n"
                + "apiVersion: v1\nkind: Service\nmetadata:\n  name: s2\nspec:\n  ports:\n  - port: 82\n";
        kube.createResourceWithYaml("streams", yaml(String.format(resources, "debug")));
        kube.createResourceWithYaml("streams", yaml(String.format(resources, "info")));
        assertEquals("info", cluster.configMaps().inNamespace("streams").withName("settings").get().getData().get("level"));
        assertNotNull(cluster.services().inNamespace("streams").withName("s2").get());
    }

    @Test
    public void findApplicationByNamespaceAppAndOrg() {
        node("org-node", "True");
        kube.deployApp(app("by-org", "ledger"));
        pod("by-org", "ledger-1", "org-node", labels("ledger", "My-Org"));
        KubeApplication found = kube.findApplication("by-org", "ledger", "My-Org", true);
        assertEquals("ledger", found.getName());
        assertEquals(Integer.valueOf(250), found.getPodList().get(0).getUsage().getCpuUsage());
        assertNull(kube.findApplication("by-org", "ghost", "My-Org", false));

        cluster.services().inNamespace("by-org").withName("ledger").delete();
        assertNull(kube.findApplication("ledger", false).getNodePort());
    }

    @Test
    public void closeEndsTheConnection() {
        KubeClient closing = new KubeClient("KUBERNETES", masterUrl, "admin", "secret", "default");
        closing.close();
        try {
            closing.deployApp(app("after-close", "late"));
            fail("a deploy through a closed client reports its failure");
        } catch (KubernetesClientException expected) {
        }
        assertNull(cluster.apps().deployments().inNamespace("after-close").withName("late").get());
    }
}
