/*
 * Pairs each layer with one RequestType and maps a request type back to the first layer that uses
 * it.
 */
package app.core.sync;

import app.api.RequestType;

public enum LayerType {
    PROJECTS(RequestType.PROJECTS),
    TEMPLATES(RequestType.TEMPLATES),
    SOPS(RequestType.SOPS),
    SENSORS(RequestType.SENSORS),
    ALERTS(RequestType.GET_ALERTS),
    PIPES(RequestType.PIPES);

    private RequestType m_eRelatedRequest;

    private LayerType(final RequestType m_eRelatedRequest) {
        this.m_eRelatedRequest = m_eRelatedRequest;
    }

    public RequestType getRequest() {
        return this.m_eRelatedRequest;
    }

    /**
     * The scan stops at the first match. A request type that no layer uses, and null, both fall
     * back to PROJECTS.
     */
    public static LayerType getItemByRequest(final RequestType requestType) {
        LayerType layerType = LayerType.PROJECTS;
        try {
            final LayerType[] values = values();
            for (int length = values.length, i = 0; i < length; ++i) {
                final LayerType candidate = values[i];
                if (candidate.m_eRelatedRequest == requestType) {
                    layerType = candidate;
                    break;
                }
            }
        } catch (Throwable t) {
            // A failure prints the stack trace, and the default is kept.
            t.printStackTrace();
        }
        return layerType;
    }
}
