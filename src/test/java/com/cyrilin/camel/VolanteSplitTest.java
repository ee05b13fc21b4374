package com.cyrilin.camel;

import com.tplus.transform.runtime.TransformException;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VolanteSplitTest extends RouteTestSupport {

    @Test
    public void eachWrittenMessageReachesTouri() throws Exception {
        MockEndpoint parts = mock("mock:parts");
        parts.expectedBodiesReceived("a", "b", "c");
        Exchange exchange = request("volante:sender?touri=mock:parts", "a b c", "device", "words", "batch", "7");
        parts.assertIsSatisfied();
        List<Exchange> received = parts.getReceivedExchanges();
        for (int i = 0; i < received.size(); i++) {
            assertEquals(String.valueOf(i), received.get(i).getIn().getHeader("index"));
            assertEquals("7", received.get(i).getIn().getHeader("batch"));
            assertEquals("words", received.get(i).getIn().getHeader("output.device"));
        }
        assertEquals("sent 3", exchange.getOut().getBody());
    }

    /** A route's to() gives the exchange back its pattern, so this route calls the producer itself. */
    @Test
    public void flowWithoutOutputLeavesInOnly() throws Exception {
        Exchange exchange = request("volante:context?touri=mock:parts", "x");
        assertNull(exchange.getOut().getBody());
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from("direct:producer").process(new Processor() {
                    public void process(Exchange exchange) throws Exception {
                        context.getEndpoint("volante:context?touri=mock:parts").createProducer().process(exchange);
                    }
                });
            }
        });
        exchange = context.createProducerTemplate().request("direct:producer", null);
        assertEquals(ExchangePattern.InOnly, exchange.getPattern());
        assertNull(exchange.getOut().getBody());
    }

    @Test
    public void flowThatThrowsFailsExchange() throws Exception {
        Exchange exchange = request("volante:fail?touri=mock:parts", "x");
        assertTrue(exchange.getException() instanceof TransformException);
    }
}
