package com.seltarex.kube.usage;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Heapster's model answer for one metric: {"metrics":[{"timestamp":..,"value":N}],"latestTimestamp":..}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class KubeMetric implements Serializable {

    private static final long serialVersionUID = 1862096341275480133L;

    private List<MetricPoint> metrics;
    private String latestTimestamp;

    public List<MetricPoint> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricPoint> metrics) {
        this.metrics = metrics;
    }

    public String getLatestTimestamp() {
        return latestTimestamp;
    }

    public void setLatestTimestamp(String latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }

    /**
     * The value of the newest point, as Jackson read it (Integer or Long for whole numbers), or
     * null when there is no point. The ISO-8601 UTC timestamps compare as text.
     */
    public Object findLatestValue() {
        MetricPoint latest = null;
        if (metrics != null) {
            for (MetricPoint point : metrics) {
                if (latest == null || String.valueOf(point.getTimestamp()).compareTo(String.valueOf(latest.getTimestamp())) >= 0) {
                    latest = point;
                }
            }
        }
        return latest == null ? null : latest.getValue();
    }

    /**
     * One sample of the metric.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetricPoint implements Serializable {

        private static final long serialVersionUID = -4418027437310528216L;

        private String timestamp;
        private Object value;

        public String getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
