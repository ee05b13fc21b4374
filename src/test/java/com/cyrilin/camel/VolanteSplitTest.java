/*
 * Covers the touri option, which sends each message a flow writes through an output device as a
 * separate exchange to the touri endpoint, while the flow's reply stays on the original exchange.
 * It also checks the exchange pattern when a flow has no output, that the async callback is
 * signalled exactly once, that the touri producer is reused, and that a failing flow still fails
 * the exchange.
 */
package com.cyrilin.camel;

import com.tplus.transform.runtime.TransformException;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.component.seda.SedaEndpoint;
import org.apache.camel.impl.DefaultExchange;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class VolanteSplitTest extends RouteTestSupport {

    @Test
    public void eachWrittenMessageReachesTouri() throws Exception {
        MockEndpoint parts = mock("mock:parts");
        parts.expectedBodiesReceived("a", "b", "c");
        // "a b c" makes Sender write three words to device "words"; the in header batch=7 goes
        // with the request.
        Exchange exchange = request("volante:sender?touri=mock:parts", "a b c", "device", "words", "batch", "7");
        parts.assertIsSatisfied();
        List<Exchange> received = parts.getReceivedExchanges();
        for (int i = 0; i < received.size(); i++) {
            // Each part carries its message's index property as a header, a copy of the request's
            // in header batch, and the device name as output.device.
            assertEquals(String.valueOf(i), received.get(i).getIn().getHeader("index"));
            assertEquals("7", received.get(i).getIn().getHeader("batch"));
            assertEquals("words", received.get(i).getIn().getHeader("output.device"));
        }
        assertEquals("sent 3", exchange.getOut().getBody());
        // Headers of the parts do not leak into the reply, which holds only the flow's output.
        assertNull(exchange.getOut().getHeader("index"));
    }

    /** A route's to() gives the exchange back its pattern, so this route calls the producer itself. */
    @Test
    public void flowWithoutOutputLeavesInOnly() throws Exception {
        // The context flow has no output fields, so the reply has no out body.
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
        // Called on the producer directly, the exchange is left InOnly because the flow gave no
        // output.
        assertEquals(ExchangePattern.InOnly, exchange.getPattern());
        assertNull(exchange.getOut().getBody());
    }

    /** Called in its async form, the processor signals its callback once, also when the flow is unknown. */
    @Test
    public void asyncCallbackIsSignalledOnce() throws Exception {
        // "nosuch" names no flow, so the second round checks that the failure path also signals
        // exactly once.
        for (String flow : new String[] {"context", "nosuch"}) {
            final AtomicInteger done = new AtomicInteger();
            VolanteEndpoint endpoint = context.getEndpoint("volante:" + flow + "?touri=mock:parts", VolanteEndpoint.class);
            ((AsyncProcessor) endpoint.getProcessor()).process(new DefaultExchange(context), new AsyncCallback() {
                public void done(boolean doneSync) {
                    done.incrementAndGet();
                }
            });
            // The flow name is the assertion message, so a failure shows which round went wrong.
            assertEquals(flow, 1, done.get());
        }
    }

    /** Later exchanges reuse the touri producer that the first one started. */
    @Test
    public void touriProducerIsReused() throws Exception {
        request("volante:context?touri=seda:parts", "x");
        request("volante:context?touri=seda:parts", "y");
        // Two exchanges through the same touri leave a single producer registered on the seda
        // endpoint.
        assertEquals(1, context.getEndpoint("seda:parts", SedaEndpoint.class).getProducers().size());
    }

    @Test
    public void flowThatThrowsFailsExchange() throws Exception {
        // Even with touri set, a flow exception ends up on the exchange.
        Exchange exchange = request("volante:fail?touri=mock:parts", "x");
        assertTrue(exchange.getException() instanceof TransformException);
    }
}
