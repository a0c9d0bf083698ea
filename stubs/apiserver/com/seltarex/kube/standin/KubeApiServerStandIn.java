/*
 * Stand-in for the Kubernetes/OpenShift API server (with heapster and the kubelet's log endpoint
 * behind it), so that the library's jobs run where no cluster exists. It is built on fabric8's
 * kubernetes-server-mock and its okhttp MockWebServer, with a dispatcher of its own that keeps the
 * posted objects and answers only what the library's calls need from a real API server. Nothing
 * it returns is canned: every answer comes from what was stored in it or from the request.
 */
package com.seltarex.kube.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.seltarex.core.util.UnitUtil;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.zjsonpatch.JsonPatch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class KubeApiServerStandIn extends Dispatcher {

    private static final String[] ROOT_PATHS = {"/api", "/api/v1", "/apis", "/apis/apps", "/apis/apps/v1",
            "/apis/extensions", "/apis/extensions/v1beta1", "/apis/apps.openshift.io", "/apis/apps.openshift.io/v1", "/oapi",
            "/oapi/v1"};
    private static final String HEAPSTER = "/api/v1/namespaces/kube-system/services/heapster/proxy/api/v1/model/namespaces/";

    private final ObjectMapper mapper = new ObjectMapper();
    /** The objects, keyed by plural kind, namespace ("" for cluster objects) and name. */
    private final Map<String, ObjectNode> store = new LinkedHashMap<>();
    /** The open watches, each with what it selects by key and object. */
    private final Map<WebSocket, BiPredicate<String, ObjectNode>> watches = new HashMap<>();
    private final KubernetesMockServer server;
    private final Path logsDir;
    private long resourceVersion = 0;
    private int nextNodePort = 30000;

    public KubeApiServerStandIn(Path logsDir) {
        this.logsDir = logsDir;
        this.server = new KubernetesMockServer(new Context(), new MockWebServer(), new HashMap<>(), this, false);
    }

    /** Starts it on the port (0 for any free one) and gives the master URL. */
    public String start(int port) {
        server.start(port);
        return server.url("/");
    }

    public void stop() {
        server.shutdown();
    }

    /** Arguments: port, and the folder holding the pod logs as {namespace}/{pod}.log. */
    public static void main(String[] args) throws InterruptedException {
        KubeApiServerStandIn standIn = new KubeApiServerStandIn(Paths.get(args.length > 1 ? args[1] : "logs"));
        System.out.println("Master URL: " + standIn.start(Integer.parseInt(args[0])));
        Thread.currentThread().join();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = HttpUrl.parse("http://localhost" + request.getPath());
            String path = url.encodedPath();
            if (path.equals("/")) {
                ObjectNode root = mapper.createObjectNode();
                ArrayNode paths = root.putArray("paths");
                Arrays.stream(ROOT_PATHS).forEach(paths::add);
                return json(200, root);
            }
            if (path.startsWith("/oauth/")) {
                // OpenShift's sign-in for a user and password: a plain stand-in that hands out a new token.
                return path.equals("/oauth/authorize") ? new MockResponse().setResponseCode(302).setHeader("Location",
                        server.url("/oauth/token/implicit") + "#access_token=" + UUID.randomUUID() + "&expires_in=86400&token_type=Bearer")
                        : new MockResponse().setResponseCode(200);
            }
            if (path.startsWith(HEAPSTER)) {
                return metrics(path.substring(HEAPSTER.length()).split("/", 5));
            }
            List<String> segments = new ArrayList<>(url.pathSegments());
            List<String> prefix = segments.subList(0, segments.get(0).equals("apis") ? 3 : 2);
            String groupVersion = String.join("/", prefix.subList(1, prefix.size()));
            prefix.clear();
            String namespace = "";
            if (segments.get(0).equals("namespaces") && segments.size() > 2) {
                namespace = segments.get(1);
                segments.subList(0, 2).clear();
            }
            String plural = segments.get(0);
            String name = segments.size() > 1 ? segments.get(1) : null;
            if (segments.size() > 2 && segments.get(2).equals("log")) {
                return log(namespace, name);
            }
            if ("true".equals(url.queryParameter("watch"))) {
                return watch(plural, namespace, url);
            }
            String body = request.getBody().readUtf8();
            JsonNode json = body.isEmpty() ? null : mapper.readTree(body);
            JsonNode apiVersion = json == null ? null : json.get("apiVersion");
            if ((request.getMethod().equals("POST") || request.getMethod().equals("PUT")) && apiVersion != null
                    && !apiVersion.asText().equals(groupVersion)) {
                return status(400, "BadRequest", "the API version in the data (" + apiVersion.asText()
                        + ") does not match the expected API version (" + groupVersion + ")");
            }
            switch (request.getMethod()) {
                case "GET":
                    return name == null ? list(plural, namespace, url) : found(key(plural, namespace, name));
                case "POST":
                    return create(plural, namespace, (ObjectNode) json);
                case "PUT":
                    return replace(key(plural, namespace, name), (ObjectNode) json);
                case "PATCH":
                    return patch(key(plural, namespace, name), json);
                case "DELETE":
                    return delete(key(plural, namespace, name));
                default:
                    return status(405, "MethodNotAllowed", request.getMethod());
            }
        } catch (Exception e) {
            return status(500, "InternalError", String.valueOf(e));
        }
    }

    private static String key(String plural, String namespace, String name) {
        return plural + "/" + namespace + "/" + name;
    }

    private MockResponse list(String plural, String namespace, HttpUrl url) {
        ObjectNode list = mapper.createObjectNode();
        list.put("apiVersion", "v1");
        list.putObject("metadata").put("resourceVersion", String.valueOf(resourceVersion));
        ArrayNode items = list.putArray("items");
        for (Map.Entry<String, ObjectNode> entry : store.entrySet()) {
            ObjectNode item = entry.getValue();
            if (selected(plural, namespace, url, entry.getKey(), item)) {
                items.add(item);
                // The kind is taken from the last matching item, so an empty list has no kind, and
                // apiVersion is always v1. The real API server names the list kind, such as
                // PodList, and gives the resource's group version in both cases.
                list.put("kind", item.path("kind").asText() + "List");
            }
        }
        return json(200, list);
    }

    private static boolean selected(String plural, String namespace, HttpUrl url, String key, ObjectNode item) {
        return key.startsWith(plural + "/" + (namespace.isEmpty() ? "" : namespace + "/"))
                && selects(url.queryParameter("labelSelector"), item.path("metadata").path("labels"), false)
                && selects(url.queryParameter("fieldSelector"), item, true);
    }

    /**
     * A watch: without a resourceVersion it first sends an ADDED for each stored object it selects,
     * then ADDED, MODIFIED and DELETED as such objects change while it is open.
     */
    private MockResponse watch(String plural, String namespace, HttpUrl url) {
        BiPredicate<String, ObjectNode> selector = (key, item) -> selected(plural, namespace, url, key, item);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                synchronized (KubeApiServerStandIn.this) {
                    watches.put(webSocket, selector);
                    // When a resourceVersion is given, nothing past is replayed here, whereas the
                    // real server sends every change made after that version.
                    if (url.queryParameter("resourceVersion") == null) {
                        store.forEach((key, item) -> send(webSocket, selector, "ADDED", key, item));
                    }
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                forget(webSocket);
                webSocket.close(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                forget(webSocket);
            }
        });
    }

    private synchronized void forget(WebSocket webSocket) {
        watches.remove(webSocket);
    }

    private void send(WebSocket webSocket, BiPredicate<String, ObjectNode> selector, String type, String key, ObjectNode item) {
        if (selector.test(key, item)) {
            ObjectNode event = mapper.createObjectNode().put("type", type);
            webSocket.send(event.set("object", item).toString());
        }
    }

    /** Stores the object and tells the watches that select it. */
    private void put(String key, ObjectNode item) {
        tell(store.put(key, item) == null ? "ADDED" : "MODIFIED", key, item);
    }

    private void tell(String type, String key, ObjectNode item) {
        watches.forEach((webSocket, selector) -> send(webSocket, selector, type, key, item));
    }

    /** Label or field selector terms: key=value, key==value, key!=value; labels also key and !key. */
    private static boolean selects(String selector, JsonNode node, boolean fields) {
        if (selector == null || selector.isEmpty()) {
            return true;
        }
        // Only equality, inequality and existence terms are read here. Set-based terms such as in
        // and notin, which the real server accepts, are not parsed.
        for (String term : selector.split(",")) {
            boolean negate = term.contains("!=") || term.startsWith("!");
            String[] pair = term.replaceFirst("^!", "").split("!=|==|=", 2);
            JsonNode value = node;
            for (String part : fields ? pair[0].split("\\.") : new String[] {pair[0]}) {
                value = value.path(part);
            }
            boolean matches = pair.length == 1 ? !value.isMissingNode() : value.isValueNode() && value.asText().equals(pair[1]);
            if (matches == negate) {
                return false;
            }
        }
        return true;
    }

    private MockResponse found(String key) {
        ObjectNode item = store.get(key);
        return item == null ? status(404, "NotFound", key) : json(200, item);
    }

    private MockResponse create(String plural, String namespace, ObjectNode item) {
        ObjectNode metadata = item.with("metadata");
        if (!namespace.isEmpty()) {
            metadata.put("namespace", namespace);
        }
        // A name given only through generateName is not expanded here, so the object is stored
        // under an empty name, where the real server would generate one.
        String key = key(plural, namespace, metadata.path("name").asText());
        if (store.containsKey(key)) {
            return status(409, "AlreadyExists", key);
        }
        metadata.put("uid", UUID.randomUUID().toString());
        metadata.put("creationTimestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        metadata.put("generation", 1);
        return json(201, save(plural, key, item));
    }

    private MockResponse replace(String key, ObjectNode item) {
        ObjectNode old = store.get(key);
        if (old == null) {
            return status(404, "NotFound", key);
        }
        ObjectNode metadata = item.with("metadata");
        // The client's resourceVersion is not compared with the stored one, so a stale PUT is not
        // refused with 409 as it is on the real server. The generation also grows on every
        // replace, where the real server raises it only when the spec changes.
        for (String field : new String[] {"uid", "creationTimestamp", "namespace"}) {
            metadata.set(field, old.path("metadata").get(field));
        }
        metadata.put("generation", old.path("metadata").path("generation").asLong() + 1);
        return json(200, save(key.substring(0, key.indexOf('/')), key, item));
    }

    private MockResponse patch(String key, JsonNode patch) {
        ObjectNode old = store.get(key);
        if (old == null) {
            return status(404, "NotFound", key);
        }
        // Every PATCH body is applied as a JSON Patch whatever its Content-Type, while the real
        // server also takes merge and strategic merge patches.
        ObjectNode item = (ObjectNode) JsonPatch.apply(patch, old);
        item.with("metadata").put("generation", old.path("metadata").path("generation").asLong() + 1);
        return json(200, save(key.substring(0, key.indexOf('/')), key, item));
    }

    /** Stores the object with what the server and its controllers would add to it. */
    private ObjectNode save(String plural, String key, ObjectNode item) {
        ObjectNode metadata = item.with("metadata");
        metadata.put("resourceVersion", String.valueOf(++resourceVersion));
        for (String field : new String[] {"labels", "annotations"}) {
            if (metadata.path(field).size() == 0) {
                metadata.remove(field);
            }
        }
        // No clusterIP is allocated here, unlike on the real server. Node ports count up from
        // 30000 and are never checked against a range or reused.
        if (plural.equals("services")) {
            if (!item.has("status")) {
                item.putObject("status").putObject("loadBalancer");
            }
            String type = item.path("spec").path("type").asText();
            if (type.equals("NodePort") || type.equals("LoadBalancer")) {
                for (JsonNode port : item.path("spec").path("ports")) {
                    if (!port.has("nodePort")) {
                        ((ObjectNode) port).put("nodePort", nextNodePort++);
                    }
                }
            }
        }
        put(key, item);
        // The ReplicaSet is written at once with every replica counted ready, and no pods are
        // created. In a real cluster, controllers do this later and readiness follows the pods.
        if (plural.equals("deployments")) {
            JsonNode templateLabels = item.path("spec").path("template").path("metadata").path("labels");
            int replicas = item.path("spec").path("replicas").asInt(1);
            setReplicaStatus(item, replicas);
            item.with("status").put("observedGeneration", metadata.path("generation").asLong());
            String namespace = metadata.path("namespace").asText();
            String name = metadata.path("name").asText() + "-" + metadata.path("uid").asText().substring(0, 8);
            ObjectNode replicaSet = mapper.createObjectNode();
            replicaSet.put("apiVersion", "apps/v1").put("kind", "ReplicaSet");
            ObjectNode rsMetadata = replicaSet.putObject("metadata").put("name", name).put("namespace", namespace)
                    .put("uid", UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString())
                    .put("creationTimestamp", metadata.path("creationTimestamp").asText())
                    .put("resourceVersion", String.valueOf(resourceVersion));
            rsMetadata.set("labels", templateLabels.deepCopy());
            rsMetadata.putArray("ownerReferences").addObject().put("kind", "Deployment")
                    .put("name", metadata.path("name").asText()).put("uid", metadata.path("uid").asText());
            replicaSet.putObject("spec").put("replicas", replicas).set("template", item.path("spec").path("template"));
            setReplicaStatus(replicaSet, replicas);
            put(key("replicasets", namespace, name), replicaSet);
        }
        return item;
    }

    private static void setReplicaStatus(ObjectNode item, int replicas) {
        item.with("status").put("replicas", replicas).put("readyReplicas", replicas).put("availableReplicas", replicas)
                .put("updatedReplicas", replicas);
    }

    /** Removes the object, the objects it owns and, for a namespace, everything in it. */
    private MockResponse delete(String key) {
        // Owned objects and a namespace's contents are removed at once, and the namespace
        // disappears immediately. The real server first marks a namespace Terminating and leaves
        // owned objects to its garbage collector.
        ObjectNode item = store.remove(key);
        if (item == null) {
            return status(404, "NotFound", key);
        }
        tell("DELETED", key, item);
        String uid = item.path("metadata").path("uid").asText();
        boolean namespace = key.startsWith("namespaces/");
        String name = item.path("metadata").path("name").asText();
        for (Iterator<Map.Entry<String, ObjectNode>> it = store.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ObjectNode> other = it.next();
            JsonNode otherMetadata = other.getValue().path("metadata");
            boolean owned = otherMetadata.path("ownerReferences").findValuesAsText("uid").contains(uid);
            if (owned || (namespace && name.equals(otherMetadata.path("namespace").asText()))) {
                it.remove();
                tell("DELETED", other.getKey(), other.getValue());
            }
        }
        return json(200, item);
    }

    /** The kubelet's log of a stored pod: the file {logs dir}/{namespace}/{pod}.log. */
    private MockResponse log(String namespace, String pod) throws IOException {
        if (!store.containsKey(key("pods", namespace, pod))) {
            return status(404, "NotFound", pod);
        }
        Path file = logsDir.resolve(namespace).resolve(pod + ".log");
        String text = Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/plain").setBody(text);
    }

    /**
     * Heapster's model metric of a stored pod: cpu/usage_rate is its containers' cpu requests in
     * millicores, memory/usage their memory requests in bytes, uptime the milliseconds since its
     * start. An unknown pod or metric has no points.
     */
    private MockResponse metrics(String[] parts) {
        String now = Instant.now().toString();
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode points = answer.putArray("metrics");
        answer.put("latestTimestamp", now);
        ObjectNode pod = parts.length == 5 ? store.get(key("pods", parts[0], parts[2])) : null;
        Long value = null;
        if (pod != null && (parts[4].equals("cpu/usage_rate") || parts[4].equals("memory/usage"))) {
            double total = 0;
            for (JsonNode container : pod.path("spec").path("containers")) {
                JsonNode request = container.path("resources").path("requests").path(parts[4].startsWith("cpu") ? "cpu" : "memory");
                total += request.isMissingNode() ? 0 : UnitUtil.convertToBytes(request.asText());
            }
            value = Math.round(parts[4].startsWith("cpu") ? total * 1000 : total);
        } else if (pod != null && parts[4].equals("uptime") && pod.path("status").has("startTime")) {
            value = System.currentTimeMillis() - Instant.parse(pod.path("status").path("startTime").asText()).toEpochMilli();
        }
        if (value != null) {
            points.addObject().put("timestamp", now).put("value", value);
        }
        return json(200, answer);
    }

    private MockResponse status(int code, String reason, String message) {
        ObjectNode status = mapper.createObjectNode().put("apiVersion", "v1").put("kind", "Status").put("status", "Failure")
                .put("message", message).put("reason", reason).put("code", code);
        return json(code, status);
    }

    private MockResponse json(int code, JsonNode body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
