/*
 * Implements PaasHostClient as a thin facade over a platform-specific PaasClient. Each constructor
 * stores connection settings and calls connect(), which builds a fabric8 Config from either client
 * certificate data or a user name and password, picks the Kubernetes or OpenShift client from the
 * paas string, and connects it. After that, most public methods forward their arguments unchanged
 * to that delegate. The exceptions are the expanded deployApp, which first assembles an AppDeploy,
 * and getNodeByName, which converts the returned Node into a KubeNode. close() releases the
 * delegate.
 */
package com.seltarex.kube;

import com.seltarex.kube.client.ClientEnum;
import com.seltarex.kube.client.ClientFactory;
import com.seltarex.kube.client.PaasClient;
import com.seltarex.kube.data.AppDeploy;
import com.seltarex.kube.data.AppType;
import com.seltarex.kube.data.KubeStatus;
import com.seltarex.kube.data.application.KubeApplication;
import com.seltarex.kube.data.node.KubeNode;
import com.seltarex.kube.helper.DeploymentHelper;
import com.seltarex.kube.helper.IngressHelper;
import com.seltarex.kube.helper.PodHelper;
import com.seltarex.kube.helper.ReplicaSetHelper;
import com.seltarex.kube.helper.ServiceHelper;
import com.seltarex.kube.intf.ExternalLogger;
import com.seltarex.kube.usage.KubeUsageClient;

import io.fabric8.kubernetes.api.model.Namespace;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.PersistentVolume;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.ServiceList;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KubeClient implements PaasHostClient {

	private static final Logger logger = LoggerFactory.getLogger(KubeClient.class);
	private String masterUri;
	private String userId;
	private String password;
	private String clientCert;
	private String clientKey;
	private String caCert;
	private String paas;
	/**
	 * Falls back to "default" because the constructors only overwrite it when a non-null namespace
	 * is passed; the value ends up in the Config as the connection's default namespace.
	 */
	private String namespace = "default";	
	
	private KubernetesClient client = null;	
	private KubeUsageClient kubeUsageClient = null;
	
	private ExternalLogger externalLogger = null;
	private PodHelper podHelper = null;
	private DeploymentHelper deploymentHelper = null;
	private IngressHelper ingressHelper = null;
	private ServiceHelper serviceHelper = null;
	private ReplicaSetHelper replicaSetHelper = null;
	
	private PaasClient paasClient = null;
	/**
	 * Set in connect() from the paas string; if paas matches neither known name it keeps its
	 * previous value, null on first connect, and is passed to ClientFactory as is.
	 */
	private ClientEnum selectedPaas;

	/**
	 * Delegates with a null logger, so logExternally does nothing for instances built this way.
	 */
	public KubeClient(String paas, String masterUri, String userId, String password, String namespace) {
		this(paas, masterUri, userId, password, namespace, null);
	}

	/**
	 * Password-based constructor: clientKey stays null, which is what makes connect() choose user
	 * name and password authentication. connect() runs before the constructor returns, so the
	 * instance is connected on creation.
	 */
	public KubeClient(String paas, String masterUri, String userId, String password, String namespace,
			ExternalLogger externalLogger) {
		
		this.paas = paas;
		this.masterUri = masterUri;
		this.userId = userId;
		this.password = password;
		this.externalLogger = externalLogger;

		if (namespace != null) {
			this.namespace = namespace;
		}
		
		connect();		
	}

	/**
	 * Certificate-based constructor: userId and password stay null, and the non-null clientKey
	 * routes connect() to the certificate branch.
	 */
	public KubeClient(String paas, String masterUri, String clientCert, String clientKey, String caCert, 
			String namespace, ExternalLogger externalLogger) {
		this.paas = paas;
		this.masterUri = masterUri;
		this.clientCert = clientCert;
		this.clientKey = clientKey;
		this.caCert = caCert;
		this.externalLogger = externalLogger;

		if (namespace != null) {
			this.namespace = namespace;
		}
		
		connect();
	}

	@Override
	public void connect() {
		Config config = null;
		// Only clientKey decides the mode; with a key, certificate data is used even if a user
		// name and password were also set through the setters.
		if ( clientKey != null) {

			// only fall back to trusting any certificate when no CA certificate is given
			config = new ConfigBuilder()
				    .withMasterUrl( masterUri )				    
				    .withTrustCerts(caCert == null)
				    .withCaCertData( caCert)
				    .withClientCertData( clientCert )
				    .withClientKeyData( clientKey )
				    .withNamespace( namespace )
				    .build();
		}
		else {

			// Basic authentication path; server certificates are always verified here, unlike the
			// certificate path when no CA certificate is given.
			config = new ConfigBuilder()
				    .withMasterUrl( masterUri )				    
				    .withTrustCerts(false)
				    .withUsername( userId )
				    .withPassword( password )
				    .withNamespace( namespace )
				    .build();
		}
		
		// select type of client
		if (paas.toUpperCase().equals("KUBERNETES")) 
			selectedPaas = ClientEnum.KUBERNETES;
		else if (paas.toUpperCase().equals("OPENSHIFT"))	
			selectedPaas = ClientEnum.OPENSHIFT;
		
		// The match on paas ignores case, so "OpenShift" and "openshift" select the same client; a
		// null paas throws NullPointerException before this point. The Config is rebuilt from the
		// current fields on every call, so changes made through the setters only take effect when
		// connect() runs again.
		paasClient = ClientFactory.getClient(selectedPaas, config, externalLogger);
		paasClient.connect();
	}
	
	
	@Override
	public KubeStatus getNodeWithStatus() {
		return paasClient.getNodeWithStatus();
	}

	private NodeList getNodes( ) {
		return paasClient.getNodes();
	}
	
	private ServiceList getServices() {
		return paasClient.getServices();
	}
	
	@Override
	public void deployApp( AppDeploy appDeploy ) {
		paasClient.deployApp( appDeploy);
	}
	
	/**
	 * Convenience overload that assembles an AppDeploy from separate arguments and sends it
	 * through the same delegate call as deployApp(AppDeploy).
	 */
	public void deployApp(String newNameSpace, String appName,  Integer port, String imagePath, String memory, String baseRoute,
						  String organization, Map<String,String> envVars, String appType, String tlsSecret, String dhparamSecret, Boolean enableStickySession) {
		AppDeploy appDeploy = new AppDeploy();
		appDeploy.setNameSpace(newNameSpace);
		appDeploy.setAppName(appName);
		appDeploy.setPort(port);
		appDeploy.setImage(imagePath);
		appDeploy.setMemory(memory);
		appDeploy.setBaseRoute(baseRoute);
		// the Kubernetes client reads the organization as orgId, the OpenShift client as organization
		appDeploy.setOrgId(organization);
		appDeploy.setOrganization(organization);
		appDeploy.setEnvVars(envVars);
		// The name is upper-cased before Enum.valueOf, so lower-case input matches an upper-case
		// constant; a name with no matching constant throws IllegalArgumentException and a null
		// one throws NullPointerException, both before anything is sent to the delegate.
		appDeploy.setAppType(AppType.valueOf(appType.toUpperCase()));
		appDeploy.setTlsSecret(tlsSecret);
		appDeploy.setDhparamSecret(dhparamSecret);
		appDeploy.setEnableStickySession(enableStickySession);
		paasClient.deployApp(appDeploy);
	}

	@Override
	public void scaleApp( String nameSpace, String appName, int numInstances ) {
		paasClient.scaleApp( nameSpace, appName, numInstances);
	}
	
	@Override
	public String getLogs(String nameSpace, String podName) {
		// The interface method is getLogs while the delegate method is getPodLogs; both take the
		// pod's namespace and name.
		return paasClient.getPodLogs(nameSpace, podName);
	}

	@Override
	public void deleteApplication(String nameSpaceName, String appName){
		// Namespace-qualified overload; the single-argument form below leaves the namespace choice
		// to the delegate.
		paasClient.deleteApplication(nameSpaceName, appName);
	}

	@Override
	public void deleteApplication(String appName) {
		paasClient.deleteApplication( appName);
		
	}

	@Override
	public void deleteNamespace(String nameSpaceName) { paasClient.deleteNamespace(nameSpaceName); }

	@Override
	public Namespace createNamespace(String newNameSpace, String organization) {
		return paasClient.createNamespace( newNameSpace, organization );
	}

	@Override
	public void createPersistentVolume(String persistentVolName, String diskName, String fsType, String storageSize) {
		paasClient.createPersistentVolume( persistentVolName, diskName, fsType, storageSize);
	}

	@Override
	public void editPersistentVolume( PersistentVolume persistentVolume) {
		paasClient.editPersistentVolume(persistentVolume);
	}
	
	@Override
	public void deletePersistentVolume(String persistentVolName)
	{
		paasClient.deletePersistentVolume( persistentVolName);
	}
	
	@Override
	public PersistentVolume getPersistentVolume(String persistentVolName) {
		return paasClient.getPersistentVolume(persistentVolName);
	}
	
	@Override
	public void createPersistentVolumeClaim(String namespace, String persistentVolClaimName, String persistentVolName, String storageSize, String matchLabel, String volumeName) {
		paasClient.createPersistentVolumeClaim(namespace, persistentVolClaimName, persistentVolName, storageSize, matchLabel, volumeName);
	}


	@Override
	public void deletePersistentVolumeClaim(String namespace, String persistentVolClaimName)
	{
		paasClient.deletePersistentVolumeClaim(namespace, persistentVolClaimName);
	}
	
	@Override
	public PersistentVolumeClaim getPersistentVolumeClaim(String namespace, String persistentVolClaimName) {
		return paasClient.getPersistentVolumeClaim(namespace, persistentVolClaimName);
	}
	
	@Override
	public void createPersistentVolumeNfsClaim(String namespace, String nfsNamespace, String persistentVolClaimName, String storageSize, String serverName) {
		paasClient.createPersistentVolumeNfsClaim(namespace, nfsNamespace, persistentVolClaimName, persistentVolClaimName, storageSize, serverName);
	}
	
	@Override
	public void deletePersistentVolumeNfsClaim(String namespace, String persistentVolClaimName)
	{
		paasClient.deletePersistentVolumeNfsClaim(namespace, persistentVolClaimName);
	}
	
	@Override
	public PersistentVolumeClaim getPersistentVolumeNfsClaim(String namespace, String persistentVolClaimName) {
		return paasClient.getPersistentVolumeNfsClaim(namespace, persistentVolClaimName);
	}

	@Override
	public void createServiceWithYaml(String namespace, InputStream inputStream) {
		paasClient.createServiceWithYaml(namespace, inputStream);
	}

	@Override
	public void createDeploymentWithYaml(String namespace, InputStream inputStream) {
		paasClient.createDeploymentWithYaml(namespace, inputStream);
	}

	@Override
	public void createServiceWithYaml(String namespace, File yamlFile) {
		paasClient.createServiceWithYaml(namespace, yamlFile);
		
	}

	@Override
	public void createDeploymentWithYaml(String namespace, File yamlFile) {
		paasClient.createDeploymentWithYaml(namespace, yamlFile);
		
	}
	
	@Override
	public void createResourceWithYaml(String namespace, InputStream inputStream) {
		paasClient.createResourceWithYaml(namespace, inputStream);
	}

	@Override
	public KubeApplication findApplication(String appName, Boolean includeUsage) {
		return paasClient.findApplication(appName, includeUsage);
	}

	@Override
	public KubeApplication findApplicationWithNamespace(String appName, String nameSpaceName, Boolean includeUsage) {
		return paasClient.findApplicationWithNamespace( appName, nameSpaceName, includeUsage);
	}

	@Override
	public KubeApplication findApplication(String namespace, String appName, String organization, Boolean includeUsage) {
		return paasClient.findApplication(namespace, appName, organization, includeUsage);
	}

	@Override
	public KubeNode getNodeByName(String nodeName) {
		// The delegate returns a raw fabric8 Node, which KubeNode.buildKubeNode converts to this
		// library's node type.
		Node k8Node = paasClient.getNodeByName(nodeName);

		return KubeNode.buildKubeNode(k8Node);
	}

	/**
	 * close this connection
	 */
	public void close() {

		// Guarded because paasClient is assigned only in connect(); each call is forwarded, so
		// repeated close() calls reach the delegate each time.
		if (paasClient != null) paasClient.close();
	}

	public String getNamespace() {
		return namespace;
	}

	/**
	 * Does not touch the live connection's Config; the new value is used the next time connect()
	 * builds one.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getMasterUri() {
		return masterUri;
	}

	/**
	 * Stored only; the current connection keeps its old master URL until connect() is called
	 * again.
	 */
	public void setMasterUri(String masterUri) {
		this.masterUri = masterUri;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Only read by connect() when clientKey is null, and only on the next connect() call.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	public void logExternally(Object message) {
		// String.valueOf turns a null message into the text "null" instead of failing; without an
		// ExternalLogger the message is dropped.
		if (externalLogger != null ) externalLogger.writeItem(String.valueOf(message));
	}

	@Override
	public void updateAppCert(AppDeploy appDeploy) {
		// Passes the whole AppDeploy rather than separate certificate fields; which of its fields
		// are read is up to the delegate.
		paasClient.updateAppCert(appDeploy);
		
	}

}
