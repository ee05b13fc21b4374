package com.cyrilin.camel;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Before;

/**
 * A started CamelContext, and a route from a direct: endpoint to the volante: endpoint under test.
 */
public abstract class RouteTestSupport {
    protected CamelContext context;

    @Before
    public void startCamel() throws Exception {
        context = new DefaultCamelContext();
        context.start();
    }

    @After
    public void stopCamel() throws Exception {
        context.stop();
    }

    /** Runs the body, with headers given as name, value pairs, through a route to uri. */
    protected Exchange request(String uri, final Object body, final Object... headers) throws Exception {
        return request(uri, new Processor() {
            public void process(Exchange exchange) {
                exchange.getIn().setBody(body);
                for (int i = 0; i < headers.length; i += 2) {
                    exchange.getIn().setHeader((String) headers[i], headers[i + 1]);
                }
            }
        });
    }

    /** Runs the in message that the processor fills through a new route to uri. */
    protected Exchange request(final String uri, Processor in) throws Exception {
        final String from = "direct:route" + context.getRoutes().size();
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from(from).to(uri);
            }
        });
        return context.createProducerTemplate().request(from, in);
    }

    protected MockEndpoint mock(String uri) {
        return context.getEndpoint(uri, MockEndpoint.class);
    }
}
