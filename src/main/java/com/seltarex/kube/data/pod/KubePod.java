/*
 * Converts a fabric8 Pod and its Events into this project's pod model. buildKubePod copies
 * identity, network and phase fields and the conditions, plus the first container's restart count
 * and its waiting or terminated reason. It then folds every container's resource limits and
 * requests into per-resource running totals in podLimits and podRequests. updateLimits and
 * updateRequests share one accumulate pattern: split the unit off with findUnits, convert to bytes
 * through UnitUtil, add the stored total, and write the sum back as a Mi string. formattedStatus
 * and age are display helpers over fields that the build sets.
 */
package com.seltarex.kube.data.pod;

import com.seltarex.core.util.TimeDateUtil;
import com.seltarex.core.util.UnitUtil;
import com.seltarex.kube.data.KubeBaseObject;
import com.seltarex.kube.data.KubeCondition;
import com.seltarex.kube.data.node.NodeQuantity;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.Quantity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * KubePod models containers on Kube
 */
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
public class KubePod extends KubeBaseObject {

	private static final long serialVersionUID = 1659689935009944856L;

	private String hostIp;
	private String podIp;
	private String nodeName;
	/**
	 * Set only from the first container's state, as "Waiting: reason" or "Terminated: reason"; it
	 * stays null while that container is running or has no state.
	 */
	private String statusMessage;
	/**
	 * Restart count of the first container only, not a sum over all containers.
	 */
	private Integer restarts;
	/**
	 * Starts null; addPodEvent and addPodEvents create the list on first use, so getEvents returns
	 * null until one of them is called.
	 */
	private List<PodEvent> events;
	/**
	 * Both maps start empty so updateLimits and updateRequests can look up and add entries without
	 * null checks. Setting either to null makes buildKubePod throw for any container that declares
	 * resources.
	 */
	private Map<String,NodeQuantity> podRequests = new HashMap<String,NodeQuantity>();
	private Map<String,NodeQuantity> podLimits = new HashMap<String,NodeQuantity>();


	public KubePod() {
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getPodIp() {
		return podIp;
	}

	public void setPodIp(String podIp) {
		this.podIp = podIp;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public Integer getRestarts() {
		return restarts;
	}

	public void setRestarts(Integer restarts) {
		this.restarts = restarts;
	}

	public List<PodEvent> getEvents() {
		return events;
	}

	public void setEvents(List<PodEvent> events) {
		this.events = events;
	}
	
	
	public void addPodEvent(PodEvent event){
		if(events == null){
			this.events = new ArrayList<>();
		}
		events.add(event);
	}
	
	
	public void addPodEvents(List<PodEvent> podEvents){
		if(events == null){
			this.events = new ArrayList<>();
		}
		events.addAll(podEvents);
	}

	public Map<String, NodeQuantity> getPodRequests() {
		return podRequests;
	}

	public void setPodRequests(Map<String, NodeQuantity> podRequests) {
		this.podRequests = podRequests;
	}

	public Map<String, NodeQuantity> getPodLimits() {
		return podLimits;
	}

	public void setPodLimits(Map<String, NodeQuantity> podLimits) {
		this.podLimits = podLimits;
	}

	@Override
	public String toString() {
		return "KubePod [hostIp=" + hostIp + ", podIp=" + podIp + ", nodeName=" + nodeName + ", statusMessage="
				+ statusMessage + ", restarts=" + restarts + ", events=" + events + ", podRequests=" + podRequests
				+ ", podLimits=" + podLimits + ", getName()=" + getName() + ", getLabels()=" + getLabels()
				+ ", getKind()=" + getKind() + ", getCreationDate()=" + getCreationDate() + ", getStartTime()="
				+ getStartTime() + ", getNamespace()=" + getNamespace() + ", getConditions()=" + getConditions()
				+ ", getUsage()=" + getUsage() + ", getStatus()=" + getStatus() + ", getAddresses()=" + getAddresses()
				+ ", toString()=" + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ "]";
	}



	
	// STATIC METHODS
	public static KubePod buildKubePod(Pod pod) {

		KubePod kubePod = new KubePod();
		kubePod.setLabels(pod.getMetadata().getLabels());
		kubePod.setName(pod.getMetadata().getName());
		kubePod.setCreationDate(pod.getMetadata().getCreationTimestamp());
		kubePod.setStartTime(pod.getStatus().getStartTime());
		kubePod.setHostIp(pod.getStatus().getHostIP());
		kubePod.setPodIp(pod.getStatus().getPodIP());
		kubePod.setNamespace(pod.getMetadata().getNamespace());
		kubePod.setNodeName(pod.getSpec().getNodeName());
		kubePod.setKind(pod.getKind());

		// Pod conditions are copied without timestamps, unlike node conditions: only extra
		// properties, message, reason, status and type are kept.
		if (pod.getStatus().getConditions() != null) {
			for (PodCondition nCondition : pod.getStatus().getConditions()) {
				KubeCondition kubeCondition = new KubeCondition();
				kubeCondition.setAdditionalProperties(nCondition.getAdditionalProperties());
				kubeCondition.setMessage(nCondition.getMessage());
				kubeCondition.setReason(nCondition.getReason());
				kubeCondition.setStatus(nCondition.getStatus());
				kubeCondition.setType(nCondition.getType());
				kubePod.addCondition(kubeCondition);
			}
		}
		// Raw pod phase such as Running or Pending; formattedStatus compares against this value.
		kubePod.setStatus(pod.getStatus().getPhase());
		if(pod.getStatus().getContainerStatuses() != null 
				&& pod.getStatus().getContainerStatuses().size() > 0){
			// Only the first container status is read, so in a multi-container pod the other
			// containers' restarts and states do not show up here.
			ContainerStatus containerStatus = pod.getStatus().getContainerStatuses().get(0);
				kubePod.setRestarts(containerStatus.getRestartCount());
				if(containerStatus.getState() != null){
					// Waiting is checked before terminated, so a waiting state wins when both are
					// present.
					if(containerStatus.getState().getWaiting() != null){
						String reason = "Waiting: " + containerStatus.getState().getWaiting().getReason();
						kubePod.setStatusMessage(reason);
					}else if(containerStatus.getState().getTerminated() != null){
						String reason = "Terminated: " + containerStatus.getState().getTerminated().getReason();
						kubePod.setStatusMessage(reason);
					}
				}
		}
		// A container contributes only to the maps it declares: limits without requests updates
		// podLimits alone, and the reverse.
		if(pod.getSpec().getContainers() != null){
			for(Container container : pod.getSpec().getContainers()){
				if(container.getResources() != null && container.getResources().getLimits() != null){
					final Map<String,Quantity> limitsMap = container.getResources().getLimits();
					updateLimits(kubePod, limitsMap);
				}
				if(container.getResources() != null && container.getResources().getRequests() != null){
					final Map<String,Quantity> requestMap = container.getResources().getRequests();
					updateRequests(kubePod, requestMap);
				}
			}
		}

		return kubePod;
	}
	
	/**
	 * Adds each limit to the pod-wide total for its resource key. For example, two containers with
	 * memory limits 256Mi and 512Mi: the first call creates a NodeQuantity holding 256Mi, and the
	 * second call converts that stored total back to bytes, adds 512Mi worth of bytes, and stores
	 * the sum rendered in Mi by UnitUtil.convertToString.
	 */
	private static void updateLimits(final KubePod kubePod, Map<String,Quantity> limitsMap){
		for(Map.Entry<String, Quantity> entry : limitsMap.entrySet()){
			String key = entry.getKey();
			Quantity quantity = entry.getValue();
			NodeQuantity nodeQuantity = kubePod.getPodLimits().get(key);
			if(nodeQuantity == null){
				nodeQuantity = new NodeQuantity();
				nodeQuantity.setQuantityType(key);
			}
			String amount = quantity.getAmount();
			String units  = findUnits(amount);
			
			// A bare number such as "2" yields no unit from findUnits and is treated as kilo here;
			// updateRequests has no such default.
			if(units.isEmpty()){
				units = "k"; 
			}

			// convert them all to bytes
			String amounts = amount.replaceAll(units, "");
			double convertedAmount = UnitUtil.convertToBytes(amounts, units);
			
			// Get the running total, none yet counts as zero
			String runningTotal = nodeQuantity.getAmountUsed() == null ? "0" : nodeQuantity.getAmountUsed();
			
			// convert that to bytes
			String unitsRunningTotal  = findUnits(runningTotal);
			// On the first pass the total is "0", which has no unit, so replaceAll with the empty
			// string leaves "0" unchanged.
			String runningTotal2 = runningTotal.replaceAll(unitsRunningTotal,"");
			double convertedAmountRunTot = UnitUtil.convertToBytes(runningTotal2, unitsRunningTotal);
			
			double newtotal = convertedAmount + convertedAmountRunTot;
			
			// Then convert it back to a string with units
			String updatedAmount = UnitUtil.convertToString(newtotal, "Mi"); 
			nodeQuantity.setAmountUsed(updatedAmount);
			// The put is needed for a new key; for an existing key it stores again the same
			// object, which has already been updated in place.
			kubePod.getPodLimits().put(key, nodeQuantity);
		}
	}
	/** 
	 * similar to updateLimits above
	 * @param kubePod
	 * @param requestsMap
	 */
	private static void updateRequests(final KubePod kubePod, Map<String,Quantity> requestsMap){
		for(Map.Entry<String, Quantity> entry : requestsMap.entrySet()){
			String key = entry.getKey();
			Quantity quantity = entry.getValue();
			NodeQuantity nodeQuantity = kubePod.getPodRequests().get(key);
			if(nodeQuantity == null){
				nodeQuantity = new NodeQuantity();
				nodeQuantity.setQuantityType(key);
			}
			String amount = quantity.getAmount();
			// Unlike updateLimits, an amount with no unit keeps the empty unit string and goes to
			// convertToBytes as is, for example a CPU request of "2".
			String units  = findUnits(amount);
			String amounts = amount.replaceAll(units, "");
			double convertedAmount = UnitUtil.convertToBytes(amounts, units);
			
			// Get the running total, none yet counts as zero
			String runningTotal = nodeQuantity.getAmountUsed() == null ? "0" : nodeQuantity.getAmountUsed();
			
			// convert that to bytes
			String unitsRunningTotal  = findUnits(runningTotal);
			String runningTotal2 = runningTotal.replaceAll(unitsRunningTotal,"");
			double convertedAmountRunTot = UnitUtil.convertToBytes(runningTotal2, unitsRunningTotal);
			
			double newtotal = convertedAmount + convertedAmountRunTot;
			
			// Then convert it back to a string with units
			String updatedAmount = UnitUtil.convertToString(newtotal, "Mi"); 
			nodeQuantity.setAmountUsed(updatedAmount);
			kubePod.getPodRequests().put(key,nodeQuantity);
		}
	}
	
	/**
	 * Returns what remains after removing the digits of the first digit-and-letter match from the
	 * amount. Traces: "512Mi" matches "512M", group 1 is "512", result "Mi"; "500m" gives "m"; "2"
	 * has no letter after its digits, so the result is the empty string.
	 */
	private static String findUnits(String amount){
		Pattern p = Pattern.compile("([0-9]+)([A-Z]|[a-z]+)");
		Matcher m = p.matcher(amount);
		if(!m.find()){
			return "";
		}else{
			String s = m.group(1);
			return amount.replace(s,"");
		}
	}
	
	/**
	 * Never returns null: a null or empty input gives an empty list. Each event's first and last
	 * timestamps go through TimeDateUtil.convertUTCtoDate.
	 */
	public static List<PodEvent> convertEvents(List<Event> events){
		
		List<PodEvent> pEvents = new ArrayList<PodEvent>();
		if(events != null){

			for(Event e : events){
				PodEvent pEvent = new PodEvent();
				pEvent.setCount(e.getCount());
				pEvent.setFirstTimestamp(TimeDateUtil.convertUTCtoDate(e.getFirstTimestamp()));
				pEvent.setLastTimestamp(TimeDateUtil.convertUTCtoDate(e.getLastTimestamp()));
				pEvent.setMessage(e.getMessage());
				pEvent.setReason(e.getReason());
				pEvent.setEventType(e.getType());
				pEvents.add(pEvent);
			}
			
			return pEvents;
		}
		return pEvents;
	}

	public String formattedStatus(){
		// Compares case-insensitively against the Running phase. Any other phase returns the first
		// container's waiting or terminated message, which can be null, for example a Pending pod
		// with no container statuses.
		if("Running".toUpperCase().equals(this.getStatus().toUpperCase())){
			return this.getStatus();
		}else{
			return this.getStatusMessage();
		}
	}
	
	public String age(){
		// Parses the ISO-8601 creation timestamp copied from metadata by buildKubePod, then
		// formats the gap from then to now through TimeDateUtil.
		DateTime creationTime = ISODateTimeFormat.dateTimeParser().parseDateTime(this.getCreationDate());
		return TimeDateUtil.formattedTimeDifference(creationTime.toDate(), new Date(), true);
	}
}
