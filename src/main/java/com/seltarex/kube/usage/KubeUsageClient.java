/*
 * Fetches heapster resource metrics by building a URL through the Kubernetes API service proxy and
 * issuing a GET with an OkHttp client created from a fabric8 Config. The response body is stripped
 * of line breaks and mapped to a KubeMetric by DataMapUtil. An I/O failure is printed and yields
 * null. A separate helper turns a ResponseData into a KubeMetric only when its status matches the
 * expected one.
 */
package com.seltarex.kube.usage;

import com.seltarex.core.util.DataMapUtil;
import com.seltarex.rest.HttpClient;
import com.seltarex.rest.data.ResponseData;
import com.seltarex.rest.exception.RestException;

import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.utils.HttpClientUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;

/**
 * Reads resource usage metrics from heapster through the kubernetes api proxy.
 */

public class KubeUsageClient {
	/**
	 * Created once in the constructor from the fabric8 Config and reused by every getMetric call.
	 */
	private OkHttpClient okHttpClient = null;

	public KubeUsageClient(Config config) {
		okHttpClient = HttpClientUtils.createHttpClient(config);
	}

	/**
	 * Obtains a specific metric but without access to the api but instead with the
	 * api proxy
	 */
	public KubeMetric getMetric(String baseUrl, String namespace, String resourceType, String resourceName,
			String metricType) {
		// check the metric incase we need to modify
		if ("cpu-usage".equals(metricType)) {
			// Short aliases are mapped to heapster metric paths, so "cpu-usage" becomes
			// "cpu/usage_rate"; any other value is used as given.
			metricType = "cpu/usage_rate";
		}
		if ("memory-usage".equals(metricType)) {
			metricType = "memory/usage";
		}
		// The path is appended directly, so baseUrl needs a trailing slash; e.g. namespace "ns",
		// type "pods", name "p" and "memory-usage" end in
		// "/namespaces/ns/pods/p/metrics/memory/usage".
		final String url = baseUrl + "api/v1/namespaces/kube-system/services/heapster/proxy/api/v1/model/namespaces/"
				+ namespace + "/" + resourceType + "/" + resourceName + "/metrics/" + metricType;
		final Request request = new Request.Builder().url(url).build();
		Response response = null;
		KubeMetric object = null;
		try {
			// execute() blocks until the response arrives, and the body is parsed without checking
			// the status code.
			response = okHttpClient.newCall(request).execute();
			String result = response.body().string();
			result = result.replace("\n", "").replace("\r", ""); // strip line breaks from the json

			object = DataMapUtil.convertJsonToObject(result, KubeMetric.class);
		} catch (IOException e) {
			// On an IOException the error is printed and null is returned.
			System.out.println("ERROR--> " + e);
		}

		return object;
	}

	public void test() throws RestException {
		HttpClient<KubeMetric> httpClient = new HttpClient<KubeMetric>();

		String url = "https://api-cluster.example/api/v1/namespaces/kube-system/services/heapster/proxy/api/v1/model/namespaces/kube-system/pods/heapster-603813915-1777p/metrics/memory/usage";

		KubeMetric kubeMetric = httpClient.httpGet(200, KubeMetric.class, url, "application/json", null, null);
	}

	private KubeMetric convertResponse(int expectedStatus, Class<KubeMetric> returnedClassType,
			ResponseData responseData) throws JsonParseException, JsonMappingException, IOException, RestException {
		// handle result
		KubeMetric object = null;
		if (responseData != null) {
			// A mismatched status throws RestException with the body; null responseData or class
			// type returns null.
			if (expectedStatus == responseData.getStatus().getStatusCode()) {
				if (returnedClassType != null) {
					object = DataMapUtil.convertJsonToObject(responseData.getResponseBody(),
							returnedClassType);
				}
			} else {
				// not expected result
				throw new RestException(responseData.getResponseBody());
			}
		}
		return object;
	}
}
