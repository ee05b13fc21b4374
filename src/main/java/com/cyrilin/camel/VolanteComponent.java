package com.cyrilin.camel;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the payload passed in to the endpoint to the payload type required
 * by Volante
 */
public class VolanteComponent extends DefaultComponent {

    private static final transient Logger LOG = LoggerFactory.getLogger(VolanteComponent.class);

    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters)
        throws Exception {
        // The part of the URI after the scheme is used as the message flow name.
        return new VolanteEndpoint(uri, this, remaining, parameters);
    }

    /**
     * Left empty so URI options such as touri or output-as-xml stay in the map and reach the
     * endpoint without failing endpoint creation.
     */
    protected void validateParameters(String uri, Map<String, Object> parameters, String optionPrefix) {
    }
}
