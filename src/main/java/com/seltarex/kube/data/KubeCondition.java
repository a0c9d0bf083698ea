package com.seltarex.kube.data;

import com.seltarex.core.util.TimeDateUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A node or pod condition. The two times are set only for node conditions.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeCondition implements Serializable {

    private static final long serialVersionUID = 6271830264125398117L;

    private String type;
    private String status;
    private String reason;
    private String message;
    private Map<String, Object> additionalProperties;
    private Date lastHeartbeatTime;
    private Date lastTransitionTime;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public Date getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(Date lastHeartbeatTime) {
        this.lastHeartbeatTime = lastHeartbeatTime;
    }

    public Date getLastTransitionTime() {
        return lastTransitionTime;
    }

    public void setLastTransitionTime(Date lastTransitionTime) {
        this.lastTransitionTime = lastTransitionTime;
    }

    /**
     * Time from the last heartbeat to now, for example "5m".
     */
    public String lastHeartbeatFromCurrent() {
        return TimeDateUtil.formattedTimeDifference(lastHeartbeatTime, new Date(), true);
    }

    /**
     * Time from the last transition to now, for example "3d".
     */
    public String lastTransitionTimeFromCurrent() {
        return TimeDateUtil.formattedTimeDifference(lastTransitionTime, new Date(), true);
    }

    @Override
    public String toString() {
        return "KubeCondition [type=" + type + ", status=" + status + ", reason=" + reason + ", message="
                + message + ", additionalProperties=" + additionalProperties + ", lastHeartbeatTime="
                + lastHeartbeatTime + ", lastTransitionTime=" + lastTransitionTime + "]";
    }
}
