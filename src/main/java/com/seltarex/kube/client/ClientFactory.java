/*
 * Builds the client for the requested platform kind and hands it the connection config and the
 * external logger.
 */
package com.seltarex.kube.client;

import com.seltarex.kube.intf.ExternalLogger;

import io.fabric8.kubernetes.client.Config;

public class ClientFactory {

    public static PaasClient getClient(ClientEnum paas, Config config, ExternalLogger externalLogger) {
        // A null kind returns null instead of throwing, so callers must null-check the result
        // before using it.
        if (paas == null)
            return null;
        if (ClientEnum.KUBERNETES.equals(paas)) {
            return new ClientKubernetesImpl(config, externalLogger);
        } else if (ClientEnum.OPENSHIFT.equals(paas)) {
            return new ClientOpenShiftImpl(config, externalLogger);
        }
        return null;
    }
}
