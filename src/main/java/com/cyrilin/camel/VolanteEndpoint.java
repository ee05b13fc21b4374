/*
 * Endpoint whose URI path gives a message flow name and whose query parameters pick and configure
 * the processor Camel uses to handle exchanges. The parameter map is passed to the processor
 * unchanged, so flags such as output-as-xml reach it.
 */
package com.cyrilin.camel;

import java.util.Map;

import org.apache.camel.Component;
import org.apache.camel.Processor;
import org.apache.camel.api.management.ManagedResource;
import org.apache.camel.impl.ProcessorEndpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An endpoint which converts the payload passed in to the endpoint to the payload type required
 * by Volante
 *
 */
@ManagedResource(description = "Managed Volante Endpoint")
public class VolanteEndpoint extends ProcessorEndpoint {
    private static final transient Logger LOG = LoggerFactory.getLogger(VolanteEndpoint.class);

    /**
     * The remaining URI part from the component, used as the name to look the flow up by.
     */
    String messageFlowName;
    private Map parameters;

    public VolanteEndpoint(String endpointUri, Component component, String messageFlowName, Map<String, Object> parameters) throws Exception {
        super(endpointUri, component);
        this.messageFlowName = messageFlowName;
        this.parameters = parameters;
    }

    protected Processor createProcessor() throws Exception {
        // Any non-null "touri" entry, whatever its value, selects the split processor; otherwise
        // the flow runs once per exchange through the plain processor.
        Object toURI = parameters.get("touri");
        if(toURI != null){
            return new VolanteSplitMessageFlowProcessor(getCamelContext(), null, messageFlowName, parameters);
        }
        else
            return new VolanteMessageFlowProcessor(getCamelContext(), messageFlowName, parameters);
    }

}
