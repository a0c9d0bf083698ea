package com.seltarex.kube.client;

import com.seltarex.core.util.StringUtil;
import com.seltarex.core.util.UnitUtil;
import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.AppType;
import com.seltarex.kube.data.KubeCondition;
import com.seltarex.kube.data.KubePort;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.VolumeMount;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.node.KubeNode;
import com.seltarex.kube.data.node.NodeQuantity;
import com.seltarex.kube.data.pod.KubePod;
import com.seltarex.kube.data.pod.PodEvent;
import com.seltarex.kube.data.service.KubeServicePort;
import com.seltarex.kube.helper.DeploymentHelper;
import com.seltarex.kube.helper.IngressHelper;
import com.seltarex.kube.helper.PodHelper;
import com.seltarex.kube.helper.ReplicaSetHelper;
import com.seltarex.kube.helper.ServiceHelper;
import com.seltarex.kube.intf.ExternalLogger;
import com.seltarex.kube.usage.KubeUsageClient;

import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.DoneablePersistentVolume;
import io.fabric8.kubernetes.api.model.DoneablePersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.DoneableService;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.EventList;
import io.fabric8.kubernetes.api.model.GCEPersistentDiskVolumeSource;
import io.fabric8.kubernetes.api.model.IntOrString;
import io.fabric8.kubernetes.api.model.NFSVolumeSource;
import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimFluent;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.PodSpecFluent;
import io.fabric8.kubernetes.api.model.PodTemplateSpecFluent;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.ServiceAccountBuilder;
import io.fabric8.kubernetes.api.model.ServiceFluent;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentFluent;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.api.model.apps.DeploymentSpecFluent;
import io.fabric8.kubernetes.api.model.apps.ReplicaSet;
import io.fabric8.kubernetes.api.model.extensions.Ingress;
import io.fabric8.kubernetes.client.AutoAdaptableKubernetesClient;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.dsl.Resource;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kubernetes Client implementation to deploy applications
 *
 */
public class ClientKubernetesImpl implements PaasClient {

	private static final Logger logger = LoggerFactory.getLogger(ClientKubernetesImpl.class);

	private Config config = null;
	private ExternalLogger externalLogger = null;
	private String masterUri;
	private KubernetesClient client = null;
	private KubeUsageClient kubeUsageClient = null;
	private PodHelper podHelper = null;
	private DeploymentHelper deploymentHelper = null;
	private IngressHelper ingressHelper = null;
	private ServiceHelper serviceHelper = null;
	private int refreshSeconds = 45;
	private HashMap<String, Node> nodes = new HashMap<>();
	private Date lastNodeUpdate = null;
	private ReplicaSetHelper replicaSetHelper = null;

	
	/**
	 * The master URL is read once from the config. No connection is made until connect().
	 */
	public ClientKubernetesImpl (Config config, ExternalLogger externalLogger){
		this.config = config;
		this.externalLogger = externalLogger;
		masterUri = config.getMasterUrl();

	}

	/**
	 * Both clients are created here. Only getNodes, getServices and close check for a null client,
	 * so connect must run before any other method.
	 */
	@Override
	public void connect(){
		kubeUsageClient = new KubeUsageClient(config);
		client = new AutoAdaptableKubernetesClient(config);
		deploymentHelper = new DeploymentHelper(this, client);

	}

	/**
	 * Get all the nodes
	 */
	@Override
	public NodeList getNodes(){
		NodeList nlist = null;
		if (client != null) {
			nlist = client.nodes().list();
		}
		return nlist;
	}

	private void addNodeToHash(NodeList nlist) {
		if (nlist != null) {
			for (Node node : nlist.getItems()) {
				nodes.put(node.getMetadata().getName(), node);
			}
		}
	}

	private NodeList convertHash() {
		List<Node> nlist = new ArrayList(nodes.keySet());
		NodeList nodeList = new NodeList();
		nodeList.setItems(nlist);
		return nodeList;
	}


	/**
	 * Build the KubStatus object and return
	 */
	@Override
	public KubeStatus getNodeWithStatus(){
		// Prints a report for every node to standard output and collects node, pod and ingress
		// data into a KubeStatus. When getNodes returns null, the KubeStatus is returned without
		// counts or flags set.
		KubeStatus kubeStatus = new KubeStatus();
		NodeList nList = getNodes();
		if (nList != null) {

			kubeStatus.setNodeCount(nList.getItems().size());
			int podsDeployed = 0;
			int podsAvailable = 0;
			boolean heapsterFound =  false;
			System.out.println("Total Nodes " + nList.getItems().size());
			
			//Get the nginx-ingress service information
			KubeServicePort kubeServicePort = getServiceByName("nginx-ingress");
			// The DNS address and ingress flag come from the service named nginx-ingress; if no
			// such service is found, the flag is false.
			if (kubeServicePort != null){
				kubeStatus.setDnsIpAddr(kubeServicePort.getExternalIp());
				kubeStatus.setFoundIngress(true);
			}else{
				kubeStatus.setFoundIngress(false);
			}

			for (Node node : nList.getItems()) {
				// This total is reset for each node. It sums the memory requests of that node's
				// pods in bytes so requests given in different units can be added, and it is
				// printed in Mi with the allocated resources.
				double memoryRequest = 0D;

				KubeNode kubeNode = KubeNode.buildKubeNode(node);

				System.out.println("************** Start ******************");

				List<KubePod> plist = null;

				// A node without a name skips pod listing and allocation printing, but it is still
				// added to the status at the end of the loop.
				if (kubeNode.getName() != null) {
					System.out.println("Name: " + kubeNode.getName());
					System.out.println("Labels: " + kubeNode.getLabels());
					System.out.println("Annotations: ??");

					System.out.println("Creation Time: " + kubeNode.getCreationDate());
					System.out.println("Create Date: " + node.getMetadata().getCreationTimestamp());
					System.out.println("Addresses: " + kubeNode.getAddresses());
					System.out.println("=============");
					System.out.println("System Info");
					System.out.println("Machine ID: " + kubeNode.getNodeInfo().getMachineID());
					System.out.println("System UUID: " + kubeNode.getNodeInfo().getSystemUUID());
					System.out.println("Boot ID: " + kubeNode.getNodeInfo().getBootId());
					System.out.println("Kernal Version: " + kubeNode.getNodeInfo().getKernelVersion());
					System.out.println("OS Image: " + kubeNode.getNodeInfo().getOsImage());
					System.out.println("Container Runtime Version: " + kubeNode.getNodeInfo().getContainerRuntimeVersion());
					System.out.println("Kubelet Version: " + kubeNode.getNodeInfo().getKubeletVersion());
					System.out.println("Kube-Proxy Version: " + kubeNode.getNodeInfo().getKubeProxyVersion());
					System.out.println("Operating System: " + kubeNode.getNodeInfo().getOperatingSystem());
					System.out.println("Architecture: " + kubeNode.getNodeInfo().getArchitecture());
					System.out.println("=============");
					System.out.println("Conditions");
					System.out.println("Type                            status                  Last Hb time          Last Trans Time       Reason                                 Message");
					for (KubeCondition kubeCondition : kubeNode.getConditions()) {
						System.out.println(">" + StringUtil.rightPadding(kubeCondition.getType(), 20) + "             " + 
								StringUtil.rightPadding(kubeCondition.getStatus(),7) + "                " +
								kubeCondition.lastHeartbeatFromCurrent() + "                       " +  
								kubeCondition.lastTransitionTimeFromCurrent() + "             " + 
								StringUtil.rightPadding(kubeCondition.getReason(), 25) + "              " + kubeCondition.getMessage());
					}
					plist = getPodsForNode(kubeNode.getName(), true);

					if (plist != null) {
						// The pods entry is overwritten with the number of pods found on this
						// node, and that count feeds podsDeployed below. For example, a node
						// running 3 pods with 110 allocatable adds 3 to podsDeployed and 110 to
						// podsAvailable.
						NodeQuantity nodeQuantity = kubeNode.getAllocatable().get("pods");
						if (nodeQuantity != null) {
							nodeQuantity.setAmountUsed(String.valueOf(plist.size()));
						}
						System.out.println("---- Pods Start----");
						System.out.println(StringUtil.rightPadding("Name",50) + "        " + 
								StringUtil.rightPadding("Node",60)	+ StringUtil.rightPadding("Status",40) + StringUtil.rightPadding("Restarts",25) + StringUtil.rightPadding("NameSpace",50) + "Age");
						for (KubePod kubePod : plist) {
							//Check the kubePod see if it is Heapster, if so turn on the Heapster flag for later use

							if (!heapsterFound) {
								// The match ignores case and looks for a substring anywhere in the
								// pod name. Once one pod matches, the check is skipped for the
								// remaining pods on every node.
								int indexof = kubePod.getName().toUpperCase().indexOf("HEAPSTER");
								if  (indexof > -1) {
									heapsterFound = true;
								}
							}

						
							NodeQuantity nodeQuantityMemReqs = kubePod.getPodRequests().get("memory");
							if ( nodeQuantityMemReqs != null) {
								String amount = nodeQuantityMemReqs.getAmountUsed();
								double totalAmt = UnitUtil.convertToBytes(amount);
								memoryRequest = memoryRequest + totalAmt;
							}
							// -1 is printed when the restart count is unknown.
							String restarts = "-1";
							if (kubePod.getRestarts() != null) {
								restarts = kubePod.getRestarts().toString();
							}
							System.out.println(StringUtil.rightPadding(kubePod.getName(),50) + "        " + StringUtil.rightPadding(kubePod.getNodeName(),60) + StringUtil.rightPadding(kubePod.formattedStatus(), 40) 
									+ StringUtil.rightPadding(restarts, 25) + StringUtil.rightPadding(kubePod.getNamespace(), 50) + kubePod.age()  );
							if (kubePod.getEvents() != null && kubePod.getEvents().size() > 0) {
								for (PodEvent pEvent : kubePod.getEvents()) {
									System.out.println("Event: " + StringUtil.rightPadding(pEvent.getEventType(), 20) + " "  + StringUtil.rightPadding(pEvent.getReason(), 20)  + " " + StringUtil.rightPadding(pEvent.getMessage(), 50));
								}
							}
						}
						System.out.println("---- Pods End ----");
						System.out.println("");
					}

					System.out.println("---- Allocated Resources Start----");
					System.out.println(StringUtil.rightPadding("CPU Allocation (cores)" ,50) + StringUtil.rightPadding("Memory Alocation (bytes)",60) + StringUtil.rightPadding("Pods Allocation", 50) );
					String allocation = "";
					String allocation2 = "";
					NodeQuantity cpuQuantity = kubeNode.getAllocatable().get("cpu");
					if (cpuQuantity != null) {
						allocation = allocation + StringUtil.rightPadding("Requests  " + cpuQuantity.getAmountUsed(), 50);
						allocation2 = allocation2 + StringUtil.rightPadding("Capacity    " + cpuQuantity.getTotalAmount(), 50);
					}

					NodeQuantity memoryQuantity = kubeNode.getAllocatable().get("memory");
					if (memoryQuantity != null) {
						String updatedAmountReqs = UnitUtil.convertToString(memoryRequest, "Mi");
						allocation = allocation + StringUtil.rightPadding("Requests  " + updatedAmountReqs, 60);
						double convertAmount = UnitUtil.convertToBytes(memoryQuantity.getTotalAmount());
						String updatedAmount = UnitUtil.convertToString(convertAmount, "Gi");
						allocation2 = allocation2 + StringUtil.rightPadding("Capacity    " + updatedAmount, 60);

					}

					NodeQuantity podsQuantity = kubeNode.getAllocatable().get("pods");
					if (podsQuantity != null) {
						allocation = allocation + StringUtil.rightPadding("Allocation  " + podsQuantity.getAmountUsed(), 50);
						allocation2 = allocation2 + StringUtil.rightPadding("Capacity    " + podsQuantity.getTotalAmount(), 50);
						// Integer.valueOf throws NumberFormatException when either amount is not a
						// plain integer, which aborts the whole status call.
						podsDeployed = podsDeployed + Integer.valueOf(podsQuantity.getAmountUsed());
						podsAvailable = podsAvailable + Integer.valueOf(podsQuantity.getTotalAmount());
					}

					System.out.println(allocation);
					System.out.println(allocation2);
					System.out.println("---- Allocated Resources End----");

				}

				System.out.println("Pod CIDR: " + node.getSpec().getPodCIDR());
				System.out.println("Allocatable: " + node.getStatus().getAllocatable());
				System.out.println("Capacity: " + node.getStatus().getCapacity());
				System.out.println("************** End ******************");

				kubeStatus.addNode(kubeNode);


			}


			kubeStatus.setPodsDeployed(podsDeployed);
			kubeStatus.setTotalAvailablePods(podsAvailable);
			kubeStatus.setFoundHeapster(heapsterFound);
			return kubeStatus;



		}



		return kubeStatus;
	}


	/**
	 * Get all the services for the application
	 */
	@Override
	public ServiceList getServices(){
		ServiceList sList = null;
		if (client != null) {
			sList = client.services().list();
		}
		return sList;
	}



	/**
	 * Deploy an application based on the AppDeploy object
	 */
	@Override
	public void deployApp(AppDeploy appDeploy) {
		boolean useRoute = false;


		// Steps run in a fixed order: namespace, TLS secret, service account, NFS ConfigMap,
		// Deployment, then Service and Ingress. Each later object lives in the namespace created
		// first. Any exception is logged in the catch below and thrown on to the caller, and objects created
		// before the failing step stay in the cluster.
		try {
			String namespace = appDeploy.getNameSpace();
			String appType = appDeploy.getAppType().toString().toLowerCase();
			String appName = appDeploy.getAppName();
			String baseRoute = appDeploy.getBaseRoute();
			String organization = appDeploy.getOrgId();
			// Only spaces are replaced; for example "My Org" becomes "My-Org". Other characters
			// pass through unchanged.
			String organizationFormatted = organization.replace(" ", "-"); //Organization label can't have an empty string
			// The lower-cased name is used for the service account, Deployment, Service and
			// Ingress names and for the app label. Kubernetes object names must be lowercase.
			appName = appName.toLowerCase();
			Integer port = appDeploy.getPort();
			String memory = appDeploy.getMemory();
			String imagePath =  appDeploy.getImage();
			Map<String,String> envVars = appDeploy.getEnvVars();
			Boolean enableStickySession = appDeploy.getEnableStickySession();
			String tlsSecret = appDeploy.getTlsSecret();
			String tlsKeyFile = appDeploy.getTlsKeyFile();
			String tlsCrtFile = appDeploy.getTlsCrtFile();


			// A route is used only for the app type with a non-empty base route. Every other type,
			// including app without a base route, leaves useRoute false.
			if ("app".equalsIgnoreCase(appType) && baseRoute != null && !baseRoute.isEmpty()) {
				//Use the Ingress to create the web route
				useRoute = true;

			} else if ("database".equalsIgnoreCase(appType)) {
				useRoute = false;

			} else if ("nfsint".equalsIgnoreCase(appType)) {
				useRoute = false;

			}
			
			// The event watch is opened before any object is created, so events caused by the
			// steps below are forwarded to the external logger. Try-with-resources closes it when
			// the body ends, and an exception from that close shows up among the suppressed
			// exceptions logged in the catch below.
			try (Watch watch = client.events().inNamespace(namespace).watch(new Watcher<Event>() {
				@Override
				public void eventReceived(io.fabric8.kubernetes.client.Watcher.Action action, Event resource) {
					logger.info("{}: {}", action, resource);
					logExternally(action + ": " + resource);
				}

				public void onClose(KubernetesClientException e) {
					if (e != null) {
						e.printStackTrace();
						logger.error(e.getMessage(), e);
					}
				}

			})) {

				//Create namespace
				createNamespace(namespace, organizationFormatted);

				//Create service account
				ServiceAccount serviceAccount = new ServiceAccountBuilder()
						.withNewMetadata()
						.withName(appName)
						.endMetadata()
						.build();
				
				//Install the certificate - secret
				if (tlsCrtFile != null && tlsKeyFile != null) {
					logger.info("Add the certificate...");
					logExternally("Add the certificate...");
					//Install the certificate
					Secret tlsNamespaceSecret = new SecretBuilder()
							.withNewMetadata()
							.withName(tlsSecret)
							.endMetadata()
							.withType("kubernetes.io/tls")
							.addToData("tls.key", tlsKeyFile)
							.addToData("tls.crt", tlsCrtFile)
							.build();

					// The API server reads Secret data values as base64, so tlsKeyFile and
					// tlsCrtFile must already be encoded. createOrReplace overwrites a secret of
					// the same name on redeploy. The Ingress refers to this secret by tlsSecret.
					tlsNamespaceSecret = client.secrets().inNamespace(namespace).createOrReplace(tlsNamespaceSecret);
				}

				//Create service account in namespace
				logger.info("Creating Service Account...");
				logExternally("Creating Service Account...");
				serviceAccount = client.serviceAccounts().inNamespace(namespace).createOrReplace(serviceAccount);


				//Setup the resrouces for the deployment
				Map<String,Quantity> reqMap = new HashMap<String,Quantity>();
				// Memory is set only as a limit, with no request. When memory is null, the limits
				// map stays empty.
				if (memory != null) {
					reqMap.put("memory", new Quantity(memory));
				}
				ResourceRequirements resourceRequirements = new ResourceRequirements();
				resourceRequirements.setLimits(reqMap);


				//Add deployption variables
				List<EnvVar> deployEnvVars = new ArrayList<EnvVar> ();
				logExternally("Setting Variables... ");
				if (envVars != null) {
					for (Map.Entry<String, String> entry : envVars.entrySet()) {
						System.out.println(entry.getKey() + ":");
						logExternally("Setting Variable... " + entry.getKey());
						EnvVar envv = new EnvVar(entry.getKey(), entry.getValue(), null);
						deployEnvVars.add(envv);
					}
				}

				//Create the config map storage whic can be used by all contianers in the pod
				if (appDeploy.getEnableVolumes()) {
					// The ConfigMap name must match the volume added to the pod spec below. Its "share" key holds
					// the exports line given to the container.
					logger.info("Creating NFS ConfigMap...");
					logExternally("Creating NFS ConfigMap...");
					client.configMaps().inNamespace(namespace).withName("nfs-server-conf").createOrReplace(
							new ConfigMapBuilder().withNewMetadata().withName("nfs-server-conf").endMetadata().addToData("share", "/exports *(rw,fsid=0,insecure,all_squash)").build());


				}

				//Create Deployment 
				logger.info("Creating Deployment...");
				logExternally("Creating Deployment...");
				DeploymentBuilder deploymentBuilder = new DeploymentBuilder();
				deploymentBuilder.withApiVersion("apps/v1");
				deploymentBuilder
				.withNewMetadata()
				.withName(appName)
				.addToLabels("app", appName)
				.addToLabels("org", organizationFormatted)
				.addToLabels("deployer","briq")
				.endMetadata();

				// Fabric8 nested builders copy their content into the parent only when their end
				// method runs. The container, pod spec, template and deployment spec must
				// therefore be closed innermost first, as the end calls below do, before build().
				// Changes made to a nested builder after it is ended never reach the built
				// Deployment.
				DeploymentFluent.SpecNested<DeploymentBuilder> spec = deploymentBuilder.withNewSpec();

				// One replica to start; scaleApp changes the count later.
				DeploymentSpecFluent.TemplateNested<DeploymentFluent.SpecNested<DeploymentBuilder>> template = spec.withReplicas(1)
						.withNewTemplate();

				// The selector label app=appName must equal the pod template label set below, or
				// the API server rejects the Deployment. The Service selector built later and the
				// Deployment's own labels, which findApplication reads, use the same pair, so
				// renaming the label means changing all four places.
				spec.withNewSelector()
						.addToMatchLabels("app", appName)
						.endSelector();

				template.withNewMetadata()
						.addToLabels("app", appName)
						.addToLabels("org", organizationFormatted)
						.addToLabels("deployer","briq")
						.endMetadata();

				PodTemplateSpecFluent.SpecNested<DeploymentSpecFluent.TemplateNested<DeploymentFluent.SpecNested<DeploymentBuilder>>> nestedSpec = template.withNewSpec();

				PodSpecFluent.ContainersNested<PodTemplateSpecFluent.SpecNested<DeploymentSpecFluent.TemplateNested<DeploymentFluent.SpecNested<DeploymentBuilder>>>> container = nestedSpec.addNewContainer();
				container.withName(appName)
				.withImage(imagePath);



				//Setup the ports
				if (appDeploy.getEnablePorts()) {
					for (KubePort kubePort : appDeploy.getPorts()) {
						container.addNewPort().withContainerPort(kubePort.getPort()).withName(kubePort.getName()).endPort();
					}
				}else{
					container.addNewPort().withContainerPort(port).endPort();
				}


				container.withResources(resourceRequirements)
				.addAllToEnv(deployEnvVars);


				// Each mount names its own volume, so the name must equal
				// appDeploy.getVolume().getVolumeName() or "nfs-server-conf", both declared with the
				// pod volumes below.
				if (appDeploy.getEnableVolumes()) {
					for (VolumeMount volumeMount : appDeploy.getVolumeMounts()) {
						container.addNewVolumeMount().withName(volumeMount.getVolumeName()).withMountPath(volumeMount.getVolumeMount()).endVolumeMount();
					}
				}

				//Setup NFS volume mount in container 
				if (appDeploy.getEnableNfsVolumes()) {
					// All NFS mounts use one volume named after the NFS storage and are kept apart
					// by their subPath. That volume is declared below with a claim of the same
					// name.
					for (VolumeMount volumeMount : appDeploy.getVolumeMounts()) {
						container.addNewVolumeMount().withName(appDeploy.getNfsStorage().getStorageName()).withMountPath(volumeMount.getVolumeMount()).withSubPath(volumeMount.getVolumeSubdir()).endVolumeMount();
					}
				}

				//Run container as Privileged User
				if (appDeploy.getSecurityContextPrivileged()) {
					container.withNewSecurityContext().withPrivileged(appDeploy.getSecurityContextPrivileged()).endSecurityContext();

				}

				// The command replaces the image entrypoint. Wrapping it in sh -c lets one string
				// carry shell syntax such as "a && b", and the image must provide sh.
				if (appDeploy.getContainerCommand() != null && !appDeploy.getContainerCommand().isEmpty()) {
					//Run the command through a shell
					List<String> containerCommand = new ArrayList<String>();
					containerCommand.add("sh");
					containerCommand.add("-c");
					containerCommand.add(appDeploy.getContainerCommand());
					container.withCommand(containerCommand);
				}



				container.endContainer();


				if (appDeploy.getEnableVolumes()) {
					nestedSpec.addNewVolume().withName(appDeploy.getVolume().getVolumeName()).withNewPersistentVolumeClaim().withClaimName(appDeploy.getVolume().getPvcName()).endPersistentVolumeClaim().endVolume();
					nestedSpec.addNewVolume().withName("nfs-server-conf").withNewConfigMap().withName("nfs-server-conf").endConfigMap().endVolume();
				}

				//Setup NFS volume storage 
				if (appDeploy.getEnableNfsVolumes()) {
					nestedSpec.addNewVolume().withName(appDeploy.getNfsStorage().getStorageName()).withNewPersistentVolumeClaim().withClaimName(appDeploy.getNfsStorage().getStorageName()).endPersistentVolumeClaim().endVolume();
				}



				nestedSpec.endSpec();
				template.endTemplate();
				spec.endSpec();

				// create it                        
				Deployment deployment = deploymentBuilder.build();
				logger.info("API Version" + deployment.getApiVersion());
				System.out.println("API Version" + deployment.getApiVersion());

				// the metadata alone, as the container's variables may hold secrets
				logger.info("deployment" + deployment.getMetadata());
				System.out.println("deployment" + deployment.getMetadata());

				// This is create, not createOrReplace. Deploying the same app name into the same
				// namespace again fails with a conflict, which is logged below and thrown to the
				// caller, after the namespace, secret and service account have already been replaced.
				deployment = client.apps().deployments().inNamespace(namespace).create(deployment);



				Map<String,String> selectorMap = new HashMap<> ();
				selectorMap.put("app", appName);

				//Create service in name space
				logger.info("Creating Service...");
				logExternally("Creating Service...");
				buildServiceAndIngress(useRoute, namespace,  organizationFormatted,  port,  appName,  baseRoute,  appDeploy,  enableStickySession,  tlsSecret,  selectorMap);


			} catch (Exception e){
				e.printStackTrace();
				logger.error(e.getMessage(),e);
				Throwable suppressed []  = e.getSuppressed();
				if (suppressed != null){
					for (Throwable t : suppressed) {
						logger.error(t.getMessage(),t);
					}
				}
				throw e;
			}

		} finally {		}
	}

	/**
	 * The port may be null when the ports come from the ports list; the Ingress then takes the
	 * first HTTP port of that list.
	 */
	private void buildServiceAndIngress(boolean useRoute, String namespace, String organizationFormatted, Integer port,
			String appName, String baseRoute, AppDeploy appDeploy, Boolean enableStickySession, String tlsSecret,
			Map<String, String> selectorMap) {
		//Create service in name space
		logger.info("Creating Service...");
		logExternally("Creating Service...");
		buildService(namespace,organizationFormatted, port, appName, baseRoute, appDeploy, enableStickySession, selectorMap);


		if (useRoute ==true) {

			logger.info("Creating Ingress Route...");
			logExternally("Creating Ingress Route...");
			if (AppType.APP.equals(appDeploy.getAppType())) {
				if (enableStickySession== null) {
					enableStickySession = false;
				}

				// The host is appName + "." + baseRoute, for example "web" with "base" gives
				// "web.base". A non-null custom route replaces it entirely, and an empty string
				// counts as non-null.
				String route = appName+ "." + baseRoute;   
				if (appDeploy.getCustomRoute() != null) {
					route = appDeploy.getCustomRoute();
				}
				//>>> Loop thru all the ports to find the HTTP ports
				if (appDeploy.getEnablePorts()) {
					for (KubePort kubePort : appDeploy.getPorts()) {
						if (kubePort.getHttpPort()) {
							port = kubePort.getPort();
							break;
						}
					}
				}


				if (enableStickySession == false) {
					//Make ingress without sticky sessions
					buildIngressNoSticky(namespace, appName, port, baseRoute, organizationFormatted, tlsSecret, route);
				} else {
					//Make ingress with sticky sessions
					buildIngressSticky(namespace, appName, port, baseRoute, organizationFormatted, tlsSecret, route);
				}
			}   

		}
	}

	/**
	 * Build the application service object mapping application name to service name
	 * @param namespace
	 * @param port
	 * @param appName
	 * @param baseRoute
	 * @param appDeploy 
	 * @param enableStickySession 
	 * @param selectorMap
	 */
	private void buildService(String namespace, String organizationFormatted, Integer port, String appName, String baseRoute,
			AppDeploy appDeploy, 
			Boolean enableStickySession, Map<String, String> selectorMap) {

		logger.info("Building Service...");
		logExternally("Building Service...");
		// The Service is named after the app and is created, not replaced, so one already in the
		// namespace makes done() fail.
		DoneableService doneableService = client.services().inNamespace(namespace).createNew();
		doneableService
		.withNewMetadata()
		.withName(appName).addToLabels("app", appName).addToLabels("org", organizationFormatted).addToLabels("deployer","briq")
		.endMetadata();

		ServiceFluent.SpecNested<DoneableService> serviceSpec = doneableService.withNewSpec();
		// A null protocol defaults to TCP and others are upper-cased. Named ports set no
		// targetPort, so Kubernetes uses the port number as the target.
		if (appDeploy.getEnablePorts()) {
			for (KubePort kubePort : appDeploy.getPorts()) {
				String protocol = kubePort.getProtocol();
				if (protocol != null) {
					protocol = protocol.toUpperCase();
				} else {
					protocol = "TCP";
				}
				serviceSpec.addNewPort().withPort(kubePort.getPort()).withName(kubePort.getName()).withProtocol(protocol).endPort();
			}
		} else {
			serviceSpec.addNewPort().withPort(port).withNewTargetPort().withIntVal(port).endTargetPort().endPort();	
		}
		serviceSpec.withSelector(selectorMap);
		// A null service type leaves the Kubernetes default, ClusterIP.
		serviceSpec.withType(appDeploy.getServiceType());
		serviceSpec
		.endSpec()
		.done();
	}


	/**
	 * Scale the application
	 */
	@Override
	public void scaleApp(String nameSpace, String appName, int numInstances) {	
		logExternally("Scaling application...");
		// The true flag makes the call wait until the scale is done.
		client.apps()
		.deployments()
		.inNamespace(nameSpace)
		.withName(appName)
		.scale(numInstances, true);
	}


	/**
	 * Delete the application by deleting its namespace
	 */
	@Override
	public void deleteApplication(String nameSpace, String appName) {
		// appName is not used. Deleting the namespace removes every object in it, including other
		// apps deployed there.
		deleteNamespace(nameSpace);
	}

	/**
	 * Get the namespace and delete it, which will delete everything else
	 */
	@Override
	public void deleteApplication(String appName){
		//Get the deployment to get the namespace
		DeploymentList dList = client
				.apps()
				.deployments()
				.inAnyNamespace()
				.withField("metadata.name", appName)
				.list();

		Deployment deployment = getDeploymentFromList(dList);
		//Delete the namespace, if there is such an app
		if (deployment != null) {
			deleteNamespace(deployment.getMetadata().getNamespace());
		}

	}

	/**
	 * Get the first deployment, there should be only one
	 * @param dList
	 * @return
	 */
	private static Deployment getDeploymentFromList(DeploymentList dList) {
		// Returns the first item, or null for a null or empty list.
		Deployment deployment = null;

		if (dList != null && dList.getItems() != null ) {
			for (Deployment listed : dList.getItems()) {
				deployment = listed;
				break;
			}
		}

		return deployment;
	}

	/**
	 * Delete the name space and anything under it. They will be deleted
	 */
	@Override
	public void deleteNamespace(String nameSpaceName){
		logExternally("Deleting Namespace...");
		// Namespace deletion finishes on the server after this call returns, so objects may still
		// be visible for a while.
		client.namespaces().withName(nameSpaceName).delete();
	}


	/**
	 * Create/replace the app name space, and add the orginization as a namespace label
	 */
	@Override
	public Namespace createNamespace(String newNameSpace, String organization){


		// Replacing spaces again is a no-op for names already formatted by deployApp, so both
		// callers get the same label.
		String organizationFormatted = organization.replace(" ", "-"); //Organization label can't have an empty string


		Namespace ns = new NamespaceBuilder()
				.withNewMetadata()
				.withName(newNameSpace)
				.addToLabels("org",organizationFormatted)
				.addToLabels("deployer","briq")
				.endMetadata()
				.build();

		logger.info("Creating Namespace...");
		logExternally("Creating Namespace...");
		// createOrReplace replaces an existing namespace's metadata. The locally built object is
		// returned, not the server's copy.
		client.namespaces().createOrReplace(ns);


		return ns;

	}

	/**
	 * Find the application and return a KubeApplication object. 
	 */
	@Override
	public KubeApplication findApplication(String appName, Boolean includeUsage){

		KubeApplication kubeApplication = null;
		// Lower-cased to match the names written by deployApp. findApplicationWithNamespace does
		// not do this, so callers must pass the lowercase name there.
		appName = appName.toLowerCase();
		Deployment deployment = DeploymentHelper.getDeployment(client.apps().deployments(),appName);
		if (deployment != null) {
			Map<String,String> labels = deployment.getMetadata().getLabels();
			String app = labels.get("app");
			String org = labels.get("org");
			kubeApplication = buildApplication(deployment, deployment.getMetadata().getNamespace(), app,  org, includeUsage);

		}
		return kubeApplication;

	}


	/**
	 * Find the application and return a KubeApplication object given the namespace 
	 */
	@Override
	public KubeApplication findApplicationWithNamespace(String appName, String namespace, Boolean includeUsage){

		KubeApplication kubeApplication = null;
		Deployment deployment = DeploymentHelper.getDeploymentWithNamespace(client.apps().deployments(),appName, namespace);
		if (deployment != null) {

			Map<String,String> labels = deployment.getMetadata().getLabels();
			String app = labels.get("app");
			String org = labels.get("org");
			kubeApplication = buildApplication(deployment, deployment.getMetadata().getNamespace(), app,  org, includeUsage);

		}
		return kubeApplication;
		
	}
	
	/**
	 * Find the application and return a KubeApplication object. 
	 */
	@Override
	public KubeApplication findApplication(String namespace, String appName, String organization, Boolean includeUsage){

		Deployment deployment = deploymentHelper.getDeployment(namespace, appName, organization );
		return deployment == null ? null : buildApplication(deployment, deployment.getMetadata().getNamespace(), appName,  organization, includeUsage);
	}

	/**
	 * Create the service with the yaml file stream
	 */
	@Override
	public void createServiceWithYaml(String namespace, InputStream inputStream) {
		client.services().inNamespace(namespace).load(inputStream).create();	

	}

	/**
	 * Create the deploypent with the arameter has a file stream
	 */
	@Override
	public void createDeploymentWithYaml(String namespace, InputStream inputStream) {
		client.apps().deployments().inNamespace(namespace).load(inputStream).create();

	}

	/**
	 * Create the service with the file
	 */
	@Override
	public void createServiceWithYaml(String namespace, File file) {
		client.services().inNamespace(namespace).load(file).create();	
	}

	/**
	 * Create the deploypent with the arameter has a file
	 */
	@Override
	public void createDeploymentWithYaml(String namespace, File file) {
		client.apps().deployments().inNamespace(namespace).load(file).create();
	}

	/**
	 * Load the resource based on the yaml file input stream
	 */
	@Override
	public void createResourceWithYaml(String namespace, InputStream inputStream) {

		client.load(inputStream).inNamespace(namespace).createOrReplace();

	}

	/**
	 * Close the client connection to kubernetes
	 */
	@Override
	public void close() {
		// close does not reset client to null.
		if (client != null){
			client.close();
		}	
	}

	/**
	 * Get the mas teruri for the client
	 */
	@Override
	public String getMasterUri() {
		return masterUri;
	}

	
	/**
	 * Create Ingress object without sticky sessions
	 * @param newNameSpace
	 * @param appName
	 * @param port
	 * @param baseRoute
	 * @param organization
	 */
	private void buildIngressNoSticky (String newNameSpace, String appName, Integer port, String baseRoute,
			String organization, String tlsSecret, String route) {
		logger.info("Creating Ingress...");
		logExternally("Creating Ingress...");
		// This timestamp is written as the cert-update label, so every call changes the Ingress
		// object and forces an update even when nothing else differs. The pattern uses '_' and '.'
		// because label values do not accept spaces or colons.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String dateStr = simpleDateFormat.format(new Date());

		client.extensions().ingresses().inNamespace(newNameSpace).createOrReplaceWithNew()
		.withNewMetadata()
		.withName(appName)
		.addToAnnotations("kubernetes.io/ingress.class", "nginx")
		.addToAnnotations("nginx.org/ssl-services" , appName)
		.addToAnnotations("ingress.kubernetes.io/ssl-redirect", "false")
		.addToAnnotations("ingress.kubernetes.io/proxy-body-size", "100m")
		.addToLabels("app", appName)
		.addToLabels("org",organization)
		.addToLabels("cert-update", dateStr)
		.endMetadata()
		.withNewSpec()
		.addNewTl()
		.withHosts(route)
		.withSecretName(tlsSecret)
		.endTl()
		.addNewRule()
		.withHost(route)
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
	 * Delete the ingress for the name
	 * @param newNameSpace
	 * @param appName
	 * @param port
	 * @param baseRoute
	 * @param organization
	 */
	private void deleteIngress (String newNameSpace, String appName, Integer port, String baseRoute,
			String organization, String tlsSecret) {
		logger.info("Deleting Ingress...");
		logExternally("Deleting Ingress...");
		client.extensions().ingresses().inNamespace(newNameSpace).withName(appName).delete();
		
	}

	
	/**
	 * Create/replace the Ingress Object with nginx and sticky sessions
	 * @param newNameSpace
	 * @param appName - also the service name
	 * @param port
	 * @param baseRoute
	 * @param organization
	 */
	private void buildIngressSticky (String newNameSpace, String appName, Integer port, String baseRoute,
			String organization, String tlsSecret, String route) {


		logger.info("Creating Ingress with sticky sessions...");
		logExternally("Creating Ingress with sticky sessions...");
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		String dateStr = simpleDateFormat.format(new Date());

		client.extensions().ingresses().inNamespace(newNameSpace).createOrReplaceWithNew()
		.withNewMetadata()
		.withName(appName)
		.addToAnnotations("kubernetes.io/ingress.class", "nginx")
		.addToAnnotations("nginx.org/ssl-services" , appName)
		.addToAnnotations("ingress.kubernetes.io/ssl-redirect", "false") 
		.addToAnnotations("ingress.kubernetes.io/proxy-body-size", "100m") 
		.addToAnnotations("ingress.kubernetes.io/affinity", "cookie")  //sticky session
		.addToAnnotations("ingress.kubernetes.io/session-cookie-name", "route") //sticky session
		.addToAnnotations("ingress.kubernetes.io/session-cookie-hash", "sha1") //sticky session
		.addToLabels("app", appName)
		.addToLabels("org", organization)
		.addToLabels("cert-update", dateStr)
		.endMetadata()
		.withNewSpec()
		.addNewTl()
		.withHosts(route)
		.withSecretName(tlsSecret)
		.endTl()		
		.addNewRule()
		.withHost(route)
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
	 * log the object to the external logger
	 */
	@Override
	public void logExternally(Object object) {

		if (externalLogger != null) {
			// A null object is logged as the text "null". Nothing is logged when no external
			// logger was given.
			String value = object + "";
			externalLogger.writeItem(value);
		}

	}

	/**
	 * Build a KubeApplication object given the deployment, namespace, appname, and whether to include
	 * UsageData
	 * @param deployment
	 * @param namespace
	 * @param appName
	 * @param organization
	 * @param includeUsage
	 * @return
	 */
	private KubeApplication buildApplication (Deployment deployment, String namespace, String appName, String organization, Boolean includeUsage) {

		if (deployment != null) {

			//KubeApplication objects
			KubeApplication kubeApplication = new KubeApplication();
			kubeApplication.setName(deployment.getMetadata().getName());
			kubeApplication.setNamespace(deployment.getMetadata().getNamespace());
			kubeApplication.setLabels(deployment.getMetadata().getLabels());


			// Memory is read from the first container's limits only.
			if (deployment.getSpec().getTemplate().getSpec().getContainers() != null && deployment.getSpec().getTemplate().getSpec().getContainers().size() > 0) {
				if (deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits() != null) {
					Quantity memory = deployment.getSpec().getTemplate().getSpec().getContainers().get(0).getResources().getLimits().get("memory");
					if (memory != null) {
						kubeApplication.setMemory(memory.getAmount());
					}
				}
			}

			ReplicaSet replicaSet = ReplicaSetHelper.getReplicaSets(client.apps().replicaSets(), deployment.getMetadata().getLabels(),namespace);
			if (replicaSet != null) {
				kubeApplication.setTotalInstances(replicaSet.getStatus().getReplicas());
				// A null readyReplicas is reported as 0 running instances, because the API omits
				// the field when no replica is ready.
				if (replicaSet.getStatus().getReadyReplicas()!= null) {
					kubeApplication.setRunningInstances(replicaSet.getStatus().getReadyReplicas());
				}else{
					kubeApplication.setRunningInstances(0);
				}
			}
			Service service = ServiceHelper.getService(client.services(), appName);
			kubeApplication.setLoadBalancerHost(ServiceHelper.getLoadBalancer(service));
			if (service != null && service.getSpec().getPorts() != null && !service.getSpec().getPorts().isEmpty()) {
				// A single port fills only the node port. Several ports are copied one by one into
				// the service port list instead.
				if (service.getSpec().getPorts().size() == 1) {
					kubeApplication.setNodePort(service.getSpec().getPorts().get(0).getNodePort());
				} else {
					for (ServicePort servicePort : service.getSpec().getPorts()) {
						KubeServicePort kubeServicePort = new KubeServicePort();
						kubeServicePort.setName(servicePort.getName());
						kubeServicePort.setPort(servicePort.getPort());
						kubeServicePort.setProtocol(servicePort.getProtocol());
						kubeServicePort.setNodePort(servicePort.getNodePort());
						kubeServicePort.setTargetPort(servicePort.getTargetPort());
						kubeApplication.addKubeServicePort(kubeServicePort);
					}
				}
			}

			//Get a list of the pods
			List<KubePod> plist = getPodsByLabels(deployment.getMetadata().getLabels(), namespace, includeUsage);
			kubeApplication.setPodList(plist);

			Ingress ingress = IngressHelper.getIngress(client.extensions().ingresses(), appName);
			List<String> uris = IngressHelper.buildUrlList(ingress);

			kubeApplication.setUris(uris);
			System.out.println(kubeApplication.toString());
			return kubeApplication;

		} else {
			return null;
		}

	}

	@Override
	public ClientEnum getClientType() {
		return ClientEnum.KUBERNETES;
	}


	/**
	 * Get a list of the pods for the node
	 * @param name
	 * @param getUsage
	 * @return
	 */
	private List<KubePod> getPodsForNode(String name, boolean getUsage) {

		//just get the pods that are on the node
		PodList pList = client.pods().inAnyNamespace().withField("spec.nodeName", name).list();
		// Events are fetched with one API call per pod on the node.
		List<KubePod> pods = PodHelper.getPodsForNode(kubeUsageClient, getMasterUri(), pList,name, getUsage);

		for (Pod pod : pList.getItems()) {

			Node node = getNodeByName(pod.getSpec().getNodeName());
			EventList eventList = getEventsForPod(null, pod);
			addEventToPod(pods, pod, eventList);


		}
		return pods;

	}

	@Override
	public Node getNodeByName(String nodeName) {

		//Just get the node that match the name
		NodeList nodes = client.nodes().withField("metadata.name", nodeName).list();
		for (Node node : nodes.getItems()) {
			return node;
		}

		return null;
	}

	/**
	 * Add the event to the KubePod list 
	 * @param pods
	 * @param pod
	 * @param eventList
	 */
	private void addEventToPod(List<KubePod> pods, Pod pod, EventList eventList) {
		//Match the node to the pod and add the event to the pod
		for (KubePod kubePod : pods) {
			// Pods are matched by name only. If two namespaces hold pods with the same name, the
			// first KubePod in the list gets the events.
			if (kubePod.getName().equals(pod.getMetadata().getName())) {
				kubePod.addPodEvents(KubePod.convertEvents(eventList.getItems()));
				break;
			}
		}
	}

	/**
	 * Get pods that match by label, namespace, and if to get usage data
	 * @param labels
	 * @param namespace
	 * @param includeUsage
	 * @return
	 */
	public List<KubePod> getPodsByLabels(Map<String,String> labels, String namespace,  boolean includeUsage){

		PodList pList = client.pods().inAnyNamespace().withLabels(labels).list();
		NodeList nodes = getNodes();
		List<KubePod> pods = PodHelper.getPod(kubeUsageClient, masterUri, pList, labels, namespace, nodes, includeUsage);

		for (Pod pod : pList.getItems()) {

			EventList eventList = getEventsForPod(null, pod);
			addEventToPod(pods, pod, eventList);

		}
		return pods;

	}

	/**
	 * Get Events  by labels and namespace for the pod
	 * @param labels
	 * @param pod
	 * @return
	 */
	public EventList getEventsForPod(Map<String,String> labels, Pod pod) {

		Map<String, String> fields = new HashMap<String, String>();

		// Filtering on uid as well as name and namespace keeps events from an earlier pod that had
		// the same name.
		fields.put("involvedObject.uid", pod.getMetadata().getUid());
		fields.put("involvedObject.name", pod.getMetadata().getName());
		fields.put("involvedObject.namespace", pod.getMetadata().getNamespace());

		return client.events().inNamespace(pod.getMetadata().getNamespace()).withFields(fields).list();
	}

	/**
	 * Get Pod logs
	 */
	@Override
	public String getPodLogs(String nameSpace, String podName) {
		return client.pods().inNamespace(nameSpace).withName(podName).getLog();
	}


	

	/**
	 * Create the Persistent Volume if it does not exist
	 */
	@Override
	public void createPersistentVolume(String persistentVolName, String diskName, String fsType, String storageSize) {

		// A volume is created only when none has that name. An existing one is left unchanged even
		// if its size or disk differ.
		PersistentVolume persVol = getPersistentVolume(persistentVolName);

		if (persVol == null) {

			Map<String,Quantity> reqMap = new HashMap<> ();
			reqMap.put("storage", new Quantity(storageSize));
			List<String> accessModes = new ArrayList <String> ();
			accessModes.add("ReadWriteOnce");

			Map<String,String> labelsMap = new HashMap<> ();
			// The type=local label is what a claim selects when createPersistentVolumeClaim is
			// given matchLabel "local".
			labelsMap.put("type", "local");

			GCEPersistentDiskVolumeSource gcePersistentDiskVolumeSource = new GCEPersistentDiskVolumeSource ();
			gcePersistentDiskVolumeSource.setPdName(diskName);
			gcePersistentDiskVolumeSource.setFsType(fsType);

			// With the Retain policy the disk and volume are kept after their claim is deleted.
			client.persistentVolumes().createNew()
			.withNewMetadata()
			.withName(persistentVolName)
			.withLabels(labelsMap)
			.endMetadata()
			.withNewSpec()
			.withCapacity(reqMap)
			.withAccessModes(accessModes)
			.withGcePersistentDisk(gcePersistentDiskVolumeSource)
			.withPersistentVolumeReclaimPolicy("Retain")
			.endSpec()
			.done();
		}

	}

	/**
	 * Get the Persistent Volume 
	 */
	@Override
	public PersistentVolume getPersistentVolume(String persistentVolName) {
		Resource<PersistentVolume, DoneablePersistentVolume> pvLoaded = client.persistentVolumes().withName(persistentVolName);
		return pvLoaded.get();
	}


	@Override
	public void editPersistentVolume(PersistentVolume persistentVolume) {
		client.persistentVolumes().createOrReplace(persistentVolume);
	}

	/**
	 * Delete a PersistentVolume by name
	 * 
	 */
	@Override
	public void deletePersistentVolume(String persistentVolName) {
		client.persistentVolumes().withName(persistentVolName).delete();
	}


	@Override
	public void createPersistentVolumeClaim(String namespace, String persistentVolClaimName, String persistentVolName, String storageSize, String matchLabel, String volumeName) {

		List<String> accessModes = new ArrayList <String> ();
		accessModes.add("ReadWriteOnce");

		Map<String,Quantity> reqMap = new HashMap<String, Quantity> ();
		reqMap.put("storage", new Quantity (storageSize));

		DoneablePersistentVolumeClaim doneablePersistentVolumeClaim = client.persistentVolumeClaims().inNamespace(namespace).createNew();

		doneablePersistentVolumeClaim.withNewMetadata()
		.withName(persistentVolClaimName)
		.endMetadata()
		.withNewSpec()
		.withAccessModes(accessModes)
		.withNewResources()
		.withRequests(reqMap)
		.endResources();

		PersistentVolumeClaimFluent.SpecNested<DoneablePersistentVolumeClaim> spec = doneablePersistentVolumeClaim.withNewSpec();
		spec.withAccessModes(accessModes)
		.withNewResources()
		.withRequests(reqMap)
		.endResources();

		if (matchLabel != null) {
			Map<String,String> labelMap = new HashMap<String, String> ();
			labelMap.put("type", matchLabel);
			spec.withNewSelector().withMatchLabels(labelMap).endSelector();
		}
		
		if (volumeName != null) {
			spec.withVolumeName(volumeName);
		}
		
		spec.endSpec();
		
		doneablePersistentVolumeClaim.done();

	}

	@Override
	public PersistentVolumeClaim getPersistentVolumeClaim(String namespace, String persistentVolClaimName) {
		Resource<PersistentVolumeClaim, DoneablePersistentVolumeClaim> pvcLoaded = client.persistentVolumeClaims().inNamespace(namespace).withName(persistentVolClaimName);
		return pvcLoaded.get(); 

	}

	@Override
	public void deletePersistentVolumeClaim(String namespace, String persistentVolClaimName) {
		client.persistentVolumeClaims().inNamespace(namespace).withName(persistentVolClaimName).delete();
	}

	
	@Override
	public void createPersistentVolumeNfsClaim(String namespace, String nfsNamespace, String persistentVolClaimName, String persistentVolName, String storageSize, String serverName) {



		//Get the Persistence Volume
		PersistentVolume persVol = getPersistentVolume(persistentVolName);

		// The volume is created only when absent, but the claim below is always created, so
		// calling this twice fails on the existing claim.
		if (persVol == null) {
			//Setup persVol if one does not exist
			Map<String,Quantity> reqMap = new HashMap<> ();
			reqMap.put("storage", new Quantity(storageSize));
			List<String> accessModes = new ArrayList <String> ();
			// ReadWriteMany lets pods on several nodes mount the same NFS share.
			accessModes.add("ReadWriteMany");


			NFSVolumeSource nfsVolumeSource = new NFSVolumeSource();
			// This is the cluster DNS name of the NFS service. For example, serverName "nfs" in
			// namespace "store" gives "nfs.store.svc.cluster.local".
			String serverDns = serverName + "." + nfsNamespace + ".svc.cluster.local";
			nfsVolumeSource.setServer(serverDns);
			nfsVolumeSource.setPath("/");
			nfsVolumeSource.setReadOnly(false);			

			//Persistent Volume Creation here
			client.persistentVolumes().createNew()
			.withNewMetadata()
			.withName(persistentVolName)
			.endMetadata()
			.withNewSpec()
			.withCapacity(reqMap)
			.withAccessModes(accessModes)
			.withNfs(nfsVolumeSource)
			.endSpec()
			.done()
			;
		}
		
		//Create the persistance volume claim
		List<String> accessModeClaims = new ArrayList<String>();
		accessModeClaims.add("ReadWriteMany");
		
		Map<String,Quantity> reqMapClaim = new HashMap<String, Quantity> ();
		reqMapClaim.put("storage", new Quantity (storageSize));

		client.persistentVolumeClaims()
		.inNamespace(namespace)
		.createNew()
		.withNewMetadata()
		.withName(persistentVolClaimName)
		.endMetadata()
		.withNewSpec()
		.withAccessModes(accessModeClaims)
		.withStorageClassName("")
		.withNewResources()
		.withRequests(reqMapClaim)
		.endResources()
		.endSpec()
		.done();
	}

	@Override
	public PersistentVolumeClaim getPersistentVolumeNfsClaim(String namespace, String persistentVolClaimName) {
		Resource<PersistentVolumeClaim, DoneablePersistentVolumeClaim> pvcLoaded = client.persistentVolumeClaims().inNamespace(namespace).withName(persistentVolClaimName);
		return pvcLoaded.get(); 
	}

	@Override
	public void deletePersistentVolumeNfsClaim(String namespace, String persistentVolClaimName) {
		client.persistentVolumeClaims().inNamespace(namespace).withName(persistentVolClaimName).delete();
		client.persistentVolumes().withName(persistentVolClaimName).delete();
	}

	@Override
	public KubeServicePort getServiceByName(String serviceName) {

		Service service = ServiceHelper.getService(client.services(), serviceName);
		KubeServicePort kubeServicePort = null;
		// Returns null when no service has that name.
		if (service != null) {
			kubeServicePort = KubeServicePort.buildKubeServicePort(service);
			String externalIp = ServiceHelper.getExternalIp(service);
			kubeServicePort.setExternalIp(externalIp);

		}
		
		
		return kubeServicePort;
	}

	@Override
	public void updateAppCert(AppDeploy appDeploy) {

		String namespace = appDeploy.getNameSpace();
		String appName = appDeploy.getAppName();
		String tlsSecret = appDeploy.getTlsSecret();
		String tlsKeyFile = appDeploy.getTlsKeyFile();
		String tlsCrtFile = appDeploy.getTlsCrtFile();
		String dhFile =  appDeploy.getDhFile();
		String dhparamSecret = appDeploy.getDhparamSecret();

		Boolean enableStickySession = appDeploy.getEnableStickySession();
		String baseRoute = appDeploy.getBaseRoute();
		String organization = appDeploy.getOrgId();
		String organizationFormatted = organization.replace(" ", "-"); //Organization label can't have an empty string
		appName = appName.toLowerCase();
		Integer port = appDeploy.getPort();
		
	
		//Update the certificate
		if (tlsCrtFile != null && tlsKeyFile != null) {
			logger.info("Updating the certificate...");
			logExternally("Updating the certificate...");			

			// edit() needs the secret to exist already. addToData replaces the tls.key and tls.crt
			// values, and as in deployApp they must already be base64.
			client.secrets().inNamespace(namespace).withName(tlsSecret).edit()
			.addToData("tls.key", tlsKeyFile)
			.addToData("tls.crt", tlsCrtFile)
			.done()
			;


			//Creat the Ingress with the newly added certificate
			logger.info("Creating Ingress Route...");
			// The Ingress is deleted and then rebuilt, so the host has no route between the two
			// calls. Unlike deployApp, the backend port here is always appDeploy.getPort(); the
			// ports list and its HTTP flag are not consulted.
			logExternally("Creating Ingress Route...");
			
			//Delete the ingress
			deleteIngress(namespace, appName, port, baseRoute, organizationFormatted, tlsSecret);


			if (enableStickySession== null) {
				enableStickySession = false;
			}



			String route = appName+ "." + baseRoute;   
			if (appDeploy.getCustomRoute() != null) {
				route = appDeploy.getCustomRoute();
			}

			if (enableStickySession == false) {
				//Make ingress without sticky sessions
				buildIngressNoSticky(namespace, appName, port, baseRoute, organizationFormatted, tlsSecret, route);
			} else {
				//Make ingress with sticky sessions
				buildIngressSticky(namespace, appName, port, baseRoute, organizationFormatted, tlsSecret, route);
			}
		}
	}
}
