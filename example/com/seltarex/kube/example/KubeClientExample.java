package com.seltarex.kube.example;

import com.seltarex.kube.KubeClient;
import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.AppType;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.application.KubeApplication;

/**
 * Runs the library's main jobs against the master URL given as the first argument (user and
 * password may follow): cluster status, deploy, find, scale.
 */
public class KubeClientExample {

    public static void main(String[] args) {
        String user = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin";
        KubeClient kube = new KubeClient("KUBERNETES", args[0], user, password, "default", item -> System.out.println("> " + item));

        KubeStatus status = kube.getNodeWithStatus();
        System.out.println("Nodes: " + status.getNodeCount() + ", pods deployed: " + status.getPodsDeployed());

        AppDeploy app = new AppDeploy();
        app.setNameSpace("example");
        app.setAppName("hello");
        app.setAppType(AppType.APP);
        app.setOrgId("Example Org");
        app.setImage("nginx:1.15");
        app.setPort(80);
        app.setMemory("256Mi");
        app.setBaseRoute("apps.example.com");
        kube.deployApp(app);

        KubeApplication found = kube.findApplication("hello", false);
        System.out.println("Found " + found.getName() + " in " + found.getNamespace() + " at " + found.getUris());

        kube.scaleApp("example", "hello", 2);
        System.out.println("Running instances: " + kube.findApplication("hello", false).getTotalInstances());
        kube.close();
    }
}
