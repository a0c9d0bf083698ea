package com.seltarex.kube.data.pod;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An event reported for a pod.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PodEvent implements Serializable {

    private static final long serialVersionUID = -3029583416623587125L;

    private Integer count;
    private Date firstTimestamp;
    private Date lastTimestamp;
    private String message;
    private String reason;
    private String eventType;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Date getFirstTimestamp() {
        return firstTimestamp;
    }

    public void setFirstTimestamp(Date firstTimestamp) {
        this.firstTimestamp = firstTimestamp;
    }

    public Date getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(Date lastTimestamp) {
        this.lastTimestamp = lastTimestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public String toString() {
        return "PodEvent [count=" + count + ", firstTimestamp=" + firstTimestamp + ", lastTimestamp="
                + lastTimestamp + ", message=" + message + ", reason=" + reason + ", eventType=" + eventType
                + "]";
    }
}
