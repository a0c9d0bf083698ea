/*
 * Deploys, scales, finds and deletes applications on an OpenShift cluster through the fabric8
 * client. connect builds a Kubernetes client, adapts it to an OpenShift client, and starts a
 * ClientKubernetesImpl with the same config. Storage, YAML, pod log, node and service lookups, and
 * external logging are passed to that delegate. Deployment configs, namespaces, ingresses and
 * application lookups use the adapted client here. The client fields stay null until connect runs,
 * so it must come first, and close releases both clients.
 */
package com.seltarex.kube.client;

import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.node.KubeNode;
import com.seltarex.kube.data.pod.KubePod;
import com.seltarex.kube.data.service.KubeServicePort;
import com.seltarex.kube.helper.DeploymentConfigsHelper;
import com.seltarex.kube.helper.IngressHelper;
import com.seltarex.kube.helper.PodHelper;
import com.seltarex.kube.helper.ServiceHelper;
import com.seltarex.kube.intf.ExternalLogger;
import com.seltarex.kube.usage.KubeUsageClient;

import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.ServiceAccountBuilder;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.client.AutoAdaptableKubernetesClient;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.openshift.api.model.DeploymentConfig;
import io.fabric8.openshift.api.model.DeploymentConfigSpec;
import io.fabric8.openshift.api.model.DoneableDeploymentConfig;
import io.fabric8.openshift.client.OpenShiftClient;
import io.fabric8.openshift.client.dsl.DeployableScalableResource;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientOpenShiftImpl implements PaasClient {

	private static final Logger logger = LoggerFactory.getLogger(ClientOpenShiftImpl.class);
	/**
	 * Kept from construction so connect can build every client from the same settings.
	 */
	private Config config = null;
	private ExternalLogger externalLogger = null;
	/**
	 * Read once in the constructor, so getMasterUri works even before connect.
	 */
	private String masterUri;

	/**
	 * The connection built in connect; close shuts it down, and the OpenShift client below is
	 * adapted from it.
	 */
	private KubernetesClient kClient = null;
	private OpenShiftClient client = null;
	
	/**
	 * Handed to PodHelper with the master URI when node pods are listed with usage.
	 */
	private KubeUsageClient kubeUsageClient =null;

	// performs the plain Kubernetes operations on this cluster's resources
	private ClientKubernetesImpl kubernetesClient = null;
	
	/**
	 * Only stores its arguments; nothing contacts the cluster until connect.
	 */
	public ClientOpenShiftImpl(Config config, ExternalLogger externalLogger) {
		this.config = config;
		this.externalLogger = externalLogger;
		this.masterUri = config.getMasterUrl();

	}

	@Override
	public void connect() {
        
		// Each connect builds a new set of clients from the stored config, in this order: usage
		// client, Kubernetes client, its OpenShift adaptation, then the connected delegate.
		kubeUsageClient = new KubeUsageClient(config);
		kClient = new AutoAdaptableKubernetesClient(config);
		client = kClient.adapt(OpenShiftClient.class);
		kubernetesClient = new ClientKubernetesImpl(config, externalLogger);
		kubernetesClient.connect();
	}

	@Override
	public void logExternally(Object obj) {
		// Goes through the delegate, so this throws NullPointerException if connect has not yet
		// run.
		kubernetesClient.logExternally(obj);
	}
	
	@Override
	public ClientEnum getClientType() {
		return ClientEnum.OPENSHIFT;
	}

	@Override
	public NodeList getNodes() {
		// Returns null instead of failing when connect has not run; getNodeWithStatus depends on
		// that null check.
		NodeList nlist = null;
		if (client != null) {
			nlist = client.nodes().list();
		}
		return nlist;
	}


	@Override
	public KubeStatus getNodeWithStatus() {
		// Writes each node's details and pods to standard output; the KubeStatus returned is the
		// new, empty instance made here.
		KubeStatus kubeStatus = new KubeStatus();
		NodeList nList = this.getNodes();
		if (nList != null) {

			System.out.println("Total Nodes " + nList.getItems().size());
			KubeNode kubeNode = null;
			for (Node node : nList.getItems()) {

				kubeNode = KubeNode.buildKubeNode(node);

				System.out.println("************** Start ******************");
				List<KubePod> plist = null;
				if (kubeNode.getName() != null) {
					// One cluster-wide pod query per node, with usage figures requested.
					plist = this.getPodsForNode(kubeNode.getName(), true);

					if (plist != null) {
						System.out.println("---- Pods ----");
						for (KubePod kubePod : plist) {
							System.out.println("Pod Name: " + kubePod.getName() + " NameSpace: " + kubePod.getNamespace());
						}
					}
				}

				System.out.println("Node Name: " + kubeNode.getName());
				System.out.println("Create Date: " + node.getMetadata().getCreationTimestamp());
				System.out.println("Pod CIDR: " + node.getSpec().getPodCIDR());
				System.out.println("Addresses: " + node.getStatus().getAddresses());
				System.out.println("Allocatable: " + node.getStatus().getAllocatable());
				System.out.println("Capacity: " + node.getStatus().getCapacity());
				System.out.println("************** End ******************");

			}
			return kubeStatus;
		}


		return kubeStatus;
	}
		

	@Override
	public ServiceList getServices() {
		return kubernetesClient.getServices();
	}

	@Override
	public Node getNodeByName(String nodeName) {
		return kubernetesClient.getNodeByName(nodeName);
	}

	@Override
	public void deployApp(AppDeploy appDeploy) {
		// Stays false unless an "app" type has a base route, and only then are an ingress and a
		// non-LoadBalancer service made.
		boolean useRoute = false;
		String namespace = appDeploy.getNameSpace();
		// Lowercased to match the checks below; a null app type throws NullPointerException here.
		String appType = appDeploy.getAppType().toString().toLowerCase();
		String appName = appDeploy.getAppName();
		String baseRoute = appDeploy.getBaseRoute();
		String organization = appDeploy.getOrganization();
		Integer port = appDeploy.getPort();
		String memory = appDeploy.getMemory();
		String imagePath = appDeploy.getImage();
		Map<String, String> envVars = appDeploy.getEnvVars();
		Boolean enableStickySession = appDeploy.getEnableStickySession();
		String dhparamSecret = appDeploy.getDhparamSecret();
		
		String tlsSecret = appDeploy.getTlsSecret();


		// For example, type APP with base route "apps" sets useRoute, giving host "shop.apps" for
		// app "shop". An empty or null base route, type "database", or any other type leaves it
		// false.
		if ("app".equalsIgnoreCase(appType)) {
			if (baseRoute != null && !baseRoute.isEmpty()) {
				useRoute = true;
			}

		} else if ("database".equalsIgnoreCase(appType)) {
			useRoute = false;
		}
        
		// The event watch opens before any resource is created, so namespace events from every
		// step below go to both loggers. try-with-resources closes it when the block ends, even on
		// failure.
		try (Watch ignored = client.events().inNamespace(namespace).watch(new Watcher<Event>() {
			@Override
			public void eventReceived(Action action, Event resource) {
				logger.info("{}: {}", action, resource);
				logExternally(action + ": " + resource);
			}

			@Override
			public void onClose(KubernetesClientException e) {
				// A null exception means the watch closed normally, which happens at the end of
				// the try block.
				if (e != null) {
					e.printStackTrace();
					logger.error(e.getMessage(), e);
				}
			}
		})) {

			// NameSpace
			createNamespace(namespace, organization);

			// Service Account
			ServiceAccount serviceAccount = new ServiceAccountBuilder().withNewMetadata().withName(appName)
					.endMetadata().build();

			logger.info("Creating Service Account...");
			logExternally("Creating Service Account...");
			// createOrReplace lets a repeat deploy of the same app name overwrite the account
			// rather than fail.
			serviceAccount = client.serviceAccounts().inNamespace(namespace)
					.createOrReplace(serviceAccount);

			// A memory of "512Mi", for example, becomes a limit of that size; with null memory the
			// limits map stays empty and the container has no memory limit.
			Map<String, Quantity> reqMap = new HashMap<String, Quantity>();
			if (memory != null) {
				reqMap.put("memory", new Quantity(memory));
			}

			ResourceRequirements resourceRequirements = new ResourceRequirements();
			// Set only as limits; no requests are given.
			resourceRequirements.setLimits(reqMap);


			List<EnvVar> deployEnvVars = new ArrayList<>();

			logExternally("Setting Variables... ");
			if (envVars != null) {
				// Only the variable names reach stdout and the external log; values go straight
				// into the container spec.
				for (Map.Entry<String, String> entry : envVars.entrySet()) {
					System.out.println(entry.getKey() + ":");
					logExternally("Setting Variable... " + entry.getKey());
					// A null third argument means the value is a literal, not taken from another
					// source.
					deployEnvVars.add(new EnvVar(entry.getKey(), entry.getValue(), null));
				}
			}


			logger.info("Creating Deployment...");
			// The config has one replica and a ConfigChange trigger. Its selector and template
			// labels are both app and org, and the service selector below reuses them, so changing
			// one set without the other leaves the service with no pods.
			logExternally("Creating Deployment...");
			// Deployment Configuration

			client.deploymentConfigs().inNamespace(namespace).createOrReplaceWithNew()
					.withNewMetadata().withName(appName).endMetadata()
					.withNewSpec().withReplicas(1).addNewTrigger().withType("ConfigChange").endTrigger()
					.addToSelector("app", appName).addToSelector("org", organization).withNewTemplate().withNewMetadata()
					.addToLabels("app", appName).addToLabels("org", organization).endMetadata().withNewSpec().addNewContainer()
					.withName(appName).withImage(imagePath).addNewPort().withContainerPort(port).endPort()
					.withResources(resourceRequirements).addAllToEnv(deployEnvVars).endContainer().endSpec().endTemplate()
					.endSpec().done();

			

			// Must stay equal to the pod template labels set in the deployment config above.
			Map<String, String> selectorMap = new HashMap<String, String>();
			selectorMap.put("app", appName);
			selectorMap.put("org", organization);

			logger.info("Creating Service...");
			logExternally("Creating Service...");

			// Without a route the service is exposed as a LoadBalancer.
			if (useRoute == false) {
				// Like the service account and deployment config, the service is created or
				// replaced, so a second run with the same app name replaces it.
				client.services().inNamespace(namespace)
						.createOrReplaceWithNew().withNewMetadata().withName(appName).addToLabels("app", appName).addToLabels("org", organization)
						.endMetadata().withNewSpec().addNewPort().withPort(port).withNewTargetPort().withIntVal(port).endTargetPort().endPort()
						.withSelector(selectorMap).withType("LoadBalancer").endSpec().done();

			}
			// With a route the service gets the default type and is reached through the ingress
			// built below.
			if (useRoute == true) {

				logExternally("Creating Service...");
				client.services().inNamespace(namespace)
						.createOrReplaceWithNew().withNewMetadata().withName(appName).addToLabels("app", appName).addToLabels("org", organization)
						.endMetadata().withNewSpec().addNewPort().withPort(port).withNewTargetPort().withIntVal(port).endTargetPort().endPort()
						.withSelector(selectorMap).endSpec().done();
				logger.info("Creating Ingress Route...");
				logExternally("Creating Ingress Route...");

				// A missing flag counts as no sticky sessions.
				if (enableStickySession == null) {
					enableStickySession = false;
				}

				if (enableStickySession == false) {
					buildIngressNoSticky(namespace, appName, port, baseRoute, organization, tlsSecret, dhparamSecret);
				} else {
					buildIngressSticky(namespace, appName, port, baseRoute, organization, tlsSecret, dhparamSecret);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage(), e);

			// Exceptions thrown while closing the watch are kept as suppressed exceptions of e, so
			// they are logged here too.
			Throwable t[] = e.getSuppressed();
			if (t != null) {
				for (Throwable throwable : t) {
					logger.error(throwable.getMessage(), throwable);
				}
			}
			// Rethrown after logging; resources made before the failure are left in place.
			throw e;
		}
	}
	
	@Override
	public void updateAppCert(AppDeploy appDeploy) {
		kubernetesClient.updateAppCert(appDeploy);
	}
	

	@Override
	public void scaleApp(String nameSpace, String appName, int numInstances) {

		// The deployment config is looked up in the app's namespace.
		final DeployableScalableResource<DeploymentConfig, DoneableDeploymentConfig> resource = 
				client.deploymentConfigs().inNamespace(nameSpace).withName(appName);
		// get returns null for an unknown name, and the next line then throws
		// NullPointerException.
		DeploymentConfig deploymentConfig = resource.get();
		
		DeploymentConfigSpec spec = deploymentConfig.getSpec();
		// scaleApp("team-a", "shop", 3), for example, sets the desired replicas to 3 and patches
		// the config.
		spec.setReplicas(numInstances);
		
		resource.patch(deploymentConfig);
	 
	}

	@Override
	public void deleteApplication(String nameSpace, String appName) {
		// Removes the whole namespace, and with it every resource deployApp created there.
		deleteNamespace(nameSpace);
	}

	@Override
	public void deleteApplication(String appName) {
		// the namespace of the deployment config of that name goes, with everything in it
		for (DeploymentConfig deploymentConfig : client.deploymentConfigs().inAnyNamespace().withField("metadata.name", appName).list().getItems()) {
			// Only the first match is used; with no deployment config of that name nothing is
			// deleted.
			deleteNamespace(deploymentConfig.getMetadata().getNamespace());
			return;
		}
	}

	@Override
	public void deleteNamespace(String nameSpaceName) {
		kubernetesClient.deleteNamespace(nameSpaceName);
	}

	@Override
	public Namespace createNamespace(String newNameSpace, String organization) {
		// The namespace is labelled with the organization so it can be found by org.
		Namespace ns = new NamespaceBuilder().withNewMetadata().withName(newNameSpace).addToLabels("org", organization)
				.endMetadata().build();

		logger.info("Creating Namespace...");
		logExternally("Creating Namespace...");
		// createOrReplace makes repeat deploys into the same namespace succeed.
		client.namespaces().createOrReplace(ns);
		// Returns the locally built object, not the server's reply.
		return ns;
	}


	@Override
	public KubeApplication findApplication(String appName, Boolean includeUsage) {
		client.deploymentConfigs().list();
		// Check if deployment configs exists with the given name
		DeploymentConfig deploymentConfig = DeploymentConfigsHelper.getDeploymentConfig(client.deploymentConfigs(), appName);
		return buildApplication(deploymentConfig, appName, includeUsage);
	}

	/**
	 * Pulls the namespace and org label from the deployment config and hands them to the
	 * five-argument builder; returns null when no config was found.
	 */
	private KubeApplication buildApplication(DeploymentConfig deploymentConfig, String appName, Boolean includeUsage) {
		KubeApplication kubeApplication = null;
		if(deploymentConfig !=null){
			
			Map<String, String> labels = deploymentConfig.getMetadata().getLabels();
			String app = null;
			String org = null;
			if(labels !=null){
				app = labels.get("app");
				org = labels.get("org");
			}
			else{
				// Without labels, the label set is filled with the config name so pod lookup later
				// has a selector. The change is made only on this local copy, not saved to the
				// cluster.
				labels = new HashMap<>();
				labels.put("openshift.io/deployment-config.name", appName);
				deploymentConfig.getMetadata().setLabels(labels);
			}
			// The namespace comes from the config's own metadata, not from any caller argument.
			kubeApplication = buildApplication(deploymentConfig, 
					deploymentConfig.getMetadata().getNamespace(),
					appName,
					org, 
					includeUsage);
			
		}
		
		return kubeApplication;
	
	}

	@Override
	public KubeApplication findApplication(String namespace, String appName, String organization, Boolean includeUsage) {
		// by name in that namespace, else by its app and org labels there
		DeploymentConfig deploymentConfig = client.deploymentConfigs().inNamespace(namespace).withName(appName).get();
		// For example, with no config named "shop" in "team-a" and organization "org1", the first
		// config labelled app=shop and org=org1 is used. A null organization matches on app only.
		if (deploymentConfig == null) {
			Map<String, String> labels = new HashMap<>();
			labels.put("app", appName);
			if (organization != null) {
				labels.put("org", organization);
			}
			for (DeploymentConfig labelled : client.deploymentConfigs().inNamespace(namespace).withLabels(labels).list().getItems()) {
				deploymentConfig = labelled;
				break;
			}
		}
		// Still null when neither lookup matched, giving a null result.
		return buildApplication(deploymentConfig, appName, includeUsage);
	}

	@Override
	public void createServiceWithYaml(String namespace, InputStream serviceYamlInputStream) {
		kubernetesClient.createServiceWithYaml(namespace, serviceYamlInputStream);
	}

	@Override
	public void createDeploymentWithYaml(String namespace, InputStream deploymentYamlInputStream) {
		kubernetesClient.createDeploymentWithYaml(namespace, deploymentYamlInputStream);
	}

	@Override
	public void createServiceWithYaml(String namespace, File serviceYaml) {
		kubernetesClient.createServiceWithYaml(namespace, serviceYaml);
	}

	@Override
	public void createDeploymentWithYaml(String namespace, File deploymentYaml) {
		kubernetesClient.createDeploymentWithYaml(namespace, deploymentYaml);
	}

	@Override
	public void createResourceWithYaml(String namespace, InputStream yamlInput) {
		kubernetesClient.createResourceWithYaml(namespace, yamlInput);
	}

	@Override
	public void createPersistentVolume(String persistentVolName, String diskName, String fsType, String storageSize) {
		kubernetesClient.createPersistentVolume(persistentVolName, diskName, fsType, storageSize);
	}

	@Override
	public PersistentVolume getPersistentVolume(String persistentVolName) {
		return kubernetesClient.getPersistentVolume(persistentVolName);
	}

	@Override
	public void deletePersistentVolume(String persistentVolName) {
		kubernetesClient.deletePersistentVolume(persistentVolName);
	}

	@Override
	public void createPersistentVolumeClaim(String namespace, String persistentVolClaimName, String persistentVolName,
			String storageSize, String matchLabel, String volumeName) {
		kubernetesClient.createPersistentVolumeClaim(namespace, persistentVolClaimName, persistentVolName, storageSize, matchLabel, volumeName);
	}

	@Override
	public PersistentVolumeClaim getPersistentVolumeClaim(String namespace, String persistentVolClaimName) {
		return kubernetesClient.getPersistentVolumeClaim(namespace, persistentVolClaimName);
	}

	@Override
	public void deletePersistentVolumeClaim(String namespace, String persistentVolClaimName) {
		kubernetesClient.deletePersistentVolumeClaim(namespace, persistentVolClaimName);
	}

	@Override
	public void createPersistentVolumeNfsClaim(String namespace, String nfsNamespace, String persistentVolClaimName,
			String persistentVolName, String storageSize, String serverName) {
		kubernetesClient.createPersistentVolumeNfsClaim(namespace, nfsNamespace, persistentVolClaimName, persistentVolName, storageSize, serverName);
	}

	@Override
	public PersistentVolumeClaim getPersistentVolumeNfsClaim(String namespace, String persistentVolClaimName) {
		return kubernetesClient.getPersistentVolumeNfsClaim(namespace, persistentVolClaimName);
	}

	@Override
	public void deletePersistentVolumeNfsClaim(String namespace, String persistentVolClaimName) {
		kubernetesClient.deletePersistentVolumeNfsClaim(namespace, persistentVolClaimName);
	}

	@Override
	public void editPersistentVolume(PersistentVolume persistentVolume) {
		kubernetesClient.editPersistentVolume(persistentVolume);
	}

	@Override
	public void close() {
		// Both checks let close run safely before connect or twice in a row.
		if (kClient != null) {
			kClient.close();
		}
		if (kubernetesClient != null) {
			kubernetesClient.close();
		}
	}

	@Override
	public String getMasterUri() {
		return masterUri;
	}
	
	private List<KubePod> getPodsForNode(String name, boolean getUsage) {
		
		// The spec.nodeName field selector returns only the pods scheduled on that node, from any
		// namespace.
		PodList pList = client.pods().inAnyNamespace().withField("spec.nodeName", name).list();
		return PodHelper.getPodsForNode(kubeUsageClient, getMasterUri(), pList, name, getUsage);

	}
	
	/**
	 * Builds the application view from the deployment config, adding its service, pods and ingress
	 * URIs; returns null for a null config.
	 */
	private KubeApplication buildApplication(DeploymentConfig deployment, String namespace, String appName, String organization, Boolean includeUsage){
		if(deployment != null){
			KubeApplication kubeApplication = new KubeApplication();
			
			kubeApplication.setName(deployment.getMetadata().getName());
			kubeApplication.setNamespace(deployment.getMetadata().getNamespace());
			kubeApplication.setLabels(deployment.getMetadata().getLabels());
			
			// Memory is taken from the first container's limits only; a template with no
			// containers or no limits leaves memory unset.
			if(deployment.getSpec().getTemplate().getSpec().getContainers()!=null
					&& deployment.getSpec().getTemplate().getSpec().getContainers().size()>0
					&& deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits()!=null
					){
				 Quantity memory = deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits().get("memory");
				 if(memory!=null){
					 kubeApplication.setMemory(memory.getAmount());
				 }
			}
			
			//get replicas
			Integer replicas = deployment.getSpec().getReplicas();
			// This is the desired replica count from the spec, not a count of pods actually
			// running.
			if(replicas!=null){
				kubeApplication.setRunningInstances(replicas);
			}
			
			//get load balancer hostname
			Service service = ServiceHelper.getService(client.services(), appName);
			kubeApplication.setLoadBalancerHost(ServiceHelper.getLoadBalancer(service));
			
			
			//Get pods
			List<KubePod> plist = this.getPodsByLabels(deployment.getMetadata().getLabels(), namespace, includeUsage);
			kubeApplication.setPodList(plist);
			
			
			//get ingress
			Ingress ingress = IngressHelper.getIngress(client.extensions().ingresses(), appName);
			List<String> uris = IngressHelper.buildUrlList(ingress);
			kubeApplication.setUris(uris);
		
			
			System.out.println(kubeApplication.toString());
			
			return kubeApplication;
		}
		else{
			 return null;
		}
	}
	
	
	private List<KubePod> getPodsByLabels(Map<String, String> labels, String namespace, boolean includeUsage) {
		
		
		// Pods are matched by label across all namespaces, with their nodes and events, as the
		// Kubernetes client does. The namespace is only handed on to the helper.
		return kubernetesClient.getPodsByLabels(labels, namespace, includeUsage);
	}
	
	/**
	 * Builds an nginx-class ingress named after the app, for host appName.baseRoute, with TLS from
	 * tlsSecret. Its single rule sends every path to the app's service on the app port. The app
	 * and org labels match the other resources deployApp creates.
	 */
	private void buildIngressNoSticky( String newNameSpace, String appName, Integer port, String baseRoute, String organization,  String tlsSecret, String dhparamSecret){
		
		
		logger.info("Creating Ingress...");
		logExternally("Creating Ingress...");
		
		client.extensions().ingresses().inNamespace(newNameSpace).createOrReplaceWithNew()
		.withNewMetadata()
		.withName(appName)
		.addToAnnotations("kubernetes.io/ingress.class", "nginx")
		.addToAnnotations("nginx.org/ssl-services", appName)
		.addToAnnotations("ingress.kubernetes.io/ssl-redirect", "false")
		.addToLabels("app", appName)
		.addToLabels("org", organization)
		.endMetadata()
		.withNewSpec()
		.addNewTl()
		.withHosts(appName + "." + baseRoute)
		.withSecretName(tlsSecret)
		.endTl()
		.addNewRule()
		.withHost(appName + "." + baseRoute)
		.withNewHttp()
		.addNewPath().withNewBackend().withServiceName(appName).withServicePort(new IntOrString(port))
		.endBackend()
		.endPath()
		.endHttp()
		.endRule()
		.endSpec()
		.done();
	
	}
	
	
	/**
	 * Same ingress as the non-sticky one, plus cookie affinity: a cookie named "route", hashed
	 * with sha1, ties each client to one pod.
	 */
	private void buildIngressSticky( String newNameSpace, String appName, Integer port, String baseRoute, String organization,  String tlsSecret, String dhparamSecret){
		
		
		logger.info("Creating Ingress with sticky sessions...");
		logExternally("Creating Ingress with sticky sessions...");
		client.extensions().ingresses().inNamespace(newNameSpace).createOrReplaceWithNew()
		.withNewMetadata()
		.withName(appName)
		.addToAnnotations("kubernetes.io/ingress.class", "nginx")
		.addToAnnotations("nginx.org/ssl-services", appName)
		.addToAnnotations("ingress.kubernetes.io/ssl-redirect", "false")
		.addToAnnotations("ingress.kubernetes.io/affinity", "cookie")
		.addToAnnotations("ingress.kubernetes.io/session-cookie-name", "route")
		.addToAnnotations("ingress.kubernetes.io/session-cookie-hash", "sha1")
		.addToLabels("app", appName)
		.addToLabels("org", organization)
		.endMetadata()
		.withNewSpec()
		.addNewTl()
		.withHosts(appName + "." + baseRoute)
		.withSecretName(tlsSecret)
		.endTl()
		.addNewRule()
		.withHost(appName + "." + baseRoute)
		.withNewHttp()
		.addNewPath().withNewBackend().withServiceName(appName).withServicePort(new IntOrString(port))
		.endBackend()
		.endPath()
		.endHttp()
		.endRule()
		.endSpec()
		.done();
		
	}

	@Override
	public String getPodLogs(String namespace, String podName) {
		return kubernetesClient.getPodLogs(namespace, podName);
	}

	@Override
	public KubeApplication findApplicationWithNamespace(String appName, String namespace, Boolean includeUsage) {
		// Exact name lookup in the given namespace only; an unknown name gives null.
		return buildApplication(client.deploymentConfigs().inNamespace(namespace).withName(appName).get(), appName, includeUsage);
	}

	@Override
	public KubeServicePort getServiceByName(String serviceName) {
		return kubernetesClient.getServiceByName(serviceName);
	}



}
