/*
 * Converts a fabric8 Node into this project's node model. buildKubeNode copies the labels,
 * addresses, name, kind, node info, conditions and allocatable resources. It then takes the node
 * role from a label and derives a Ready or Not Ready status from the conditions. findStatus relies
 * on findNodeByType, and both read the condition list filled during the build, so the status can
 * only be derived after the conditions have been added.
 */
package com.seltarex.kube.data.node;

import com.seltarex.kube.data.KubeBaseObject;
import com.seltarex.kube.data.KubeCondition;

import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.NodeCondition;
import io.fabric8.kubernetes.api.model.Quantity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * KubeNode models slave information on Kube
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeNode extends KubeBaseObject {

	private static final long serialVersionUID = -7765964617366600814L;

	private NodeInfo nodeInfo;
	
	/**
	 * Value of the kubernetes.io/role label, set by buildKubeNode; null when the node has no such
	 * label.
	 */
	private String nodeType;
	
	/**
	 * Keyed by resource name such as cpu or memory; buildKubeNode stores each value as the Node's
	 * amount string, with no unit conversion.
	 */
	private Map<String, NodeQuantity> allocatable;
	
	/**
	 * buildKubeNode does not fill this, so with NON_NULL serialization it is left out of JSON
	 * until setCapacity is called.
	 */
	private Map<String, NodeQuantity> capacity;

	public NodeInfo getNodeInfo() {
		return nodeInfo;
	}

	public void setNodeInfo(NodeInfo nodeInfo) {
		this.nodeInfo = nodeInfo;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	
	/**
	 * Scans the conditions in list order and returns the first one whose type equals the argument,
	 * so with duplicate types the earlier entry wins. Returns null when there are no conditions or
	 * none match.
	 */
	public KubeCondition findNodeByType(final String type) {
		if (getConditions() != null) {
			Iterator<KubeCondition> it = this.getConditions().iterator();
			while (it.hasNext()) {
				KubeCondition cond = it.next();
				if (type.equals(cond.getType())) {
					return cond;
				}
			}
		}	
		return null;
	}

	public Map<String, NodeQuantity> getAllocatable() {
		return allocatable;
	}

	public void setAllocatable(Map<String, NodeQuantity> allocatable) {
		this.allocatable = allocatable;
	}

	public Map<String, NodeQuantity> getCapacity() {
		return capacity;
	}

	public void setCapacity(Map<String, NodeQuantity> capacity) {
		this.capacity = capacity;
	}

	@Override
	public String toString() {
		return "KubeNode [nodeInfo=" + nodeInfo + ", nodeType=" + nodeType + ", allocatable=" + allocatable
				+ ", capacity=" + capacity + ", getName()=" + getName() + ", getLabels()=" + getLabels()
				+ ", getKind()=" + getKind() + ", getCreationDate()=" + getCreationDate() + ", getStartTime()="
				+ getStartTime() + ", getNamespace()=" + getNamespace() + ", getConditions()=" + getConditions()
				+ ", getUsage()=" + getUsage() + ", getStatus()=" + getStatus() + ", getAddresses()=" + getAddresses()
				+ ", toString()=" + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ "]";
	}

	/**
	 * Only the conditions list is null-checked; metadata, status, the address list and the
	 * allocatable map are read directly. Each fabric8 address is copied into this package's
	 * NodeAddress.
	 */
	public static KubeNode buildKubeNode(Node node) {
		String role = findKubeRole(node.getMetadata().getLabels());

		KubeNode kubeNode = new KubeNode();
		kubeNode.setLabels(node.getMetadata().getLabels());

		for (io.fabric8.kubernetes.api.model.NodeAddress nAddress : node.getStatus().getAddresses()) {
			NodeAddress nodeAddress = new NodeAddress();
			nodeAddress.setAddress(nAddress.getAddress());
			nodeAddress.setAddressType(nAddress.getType());
			kubeNode.addAddress(nodeAddress);
		}

		kubeNode.setName(node.getMetadata().getName());
		
		kubeNode.setNodeType(role);
		kubeNode.setKind(node.getKind());

		kubeNode.setNodeInfo(NodeInfo.buildMetaData(node.getStatus().getNodeInfo()));
		if (node.getStatus().getConditions() != null) {
			for (NodeCondition nCondition : node.getStatus().getConditions()) {
				KubeCondition kubeCondition = new KubeCondition();
				kubeCondition.setAdditionalProperties(nCondition.getAdditionalProperties());


				// Heartbeat and transition times arrive as ISO-8601 strings. They are parsed with
				// Joda's ISO parser and stored as java.util.Date values.
				DateTime dateTime = ISODateTimeFormat.dateTimeParser()
						.parseDateTime(nCondition.getLastHeartbeatTime());
				kubeCondition.setLastHeartbeatTime(dateTime.toDate());

				dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(nCondition.getLastTransitionTime());
				kubeCondition.setLastTransitionTime(dateTime.toDate());

				kubeCondition.setMessage(nCondition.getMessage());
				kubeCondition.setReason(nCondition.getReason());
				kubeCondition.setStatus(nCondition.getStatus());
				kubeCondition.setType(nCondition.getType());
				kubeNode.addCondition(kubeCondition);
			}
		}
		// Only grab the KubeCondition if there are node conditions
		if (kubeNode.getConditions() != null) {
			kubeNode.setStatus(kubeNode.findStatus());
		}

		Map<String, NodeQuantity>  allocationMap = new HashMap<String, NodeQuantity>();

		// Builds a fresh map keyed by resource name; each NodeQuantity keeps the raw amount string
		// as totalAmount and repeats the key as its type.
		for(Map.Entry<String, Quantity> entry : node.getStatus().getAllocatable().entrySet()){
			 NodeQuantity nodeQuantity = new NodeQuantity();
			 nodeQuantity.setTotalAmount(entry.getValue().getAmount());
			 nodeQuantity.setQuantityType(entry.getKey());
			 allocationMap.put(entry.getKey(), nodeQuantity);
		}
		kubeNode.setAllocatable(allocationMap);
		return kubeNode;
	}
	
	

	/**
	 * Returns Ready only when a condition of type Ready has status exactly "True". A "False" or
	 * "Unknown" status, or no Ready condition at all, gives "Not Ready".
	 */
	private String findStatus() {
		if (getConditions() != null) {
			KubeCondition nodeCondition = findNodeByType("Ready");
			if(nodeCondition != null){
				if("True".equals(nodeCondition.getStatus())){
					return "Ready";
				}else{
					return "Not Ready";
				}
			}
		}
		return "Not Ready";
	}
	
	// finds the key where the entry is "kubernetes.io/role"
	// and returns its value
	private static String findKubeRole(Map<String,String> labelMap){
		// Prints each label to standard output while scanning, and stops at the first entry whose
		// key is the role label.
		for (Map.Entry<String, String> entry : labelMap.entrySet()) {
		    System.out.println(entry.getKey()+":"+entry.getValue());
		    if(entry.getKey().equals("kubernetes.io/role")){
		    	return entry.getValue();
		    }
		}
		return null;
	}

}
