/*
 * Tests the camelprotocol and camelrmiprotocol output protocols through the Sender flow, whose
 * words written to a named device must reach a Camel endpoint. Before each test a direct:out to
 * mock:out route is added, and afterwards the shared protocol instance is cleaned up. It also
 * checks that a flow run outside a Camel exchange reaches an endpoint only when
 * camel.context.autocreate is set.
 */
package com.cyrilin.camel.protocol;

import com.cyrilin.camel.RouteTestSupport;
import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.LookupContextFactory;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformContextImpl;
import com.tplus.transform.runtime.TransformException;

import java.io.File;
import java.nio.file.Files;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CamelOutputProtocolTest extends RouteTestSupport {

    @Before
    public void routeFromDirectOut() throws Exception {
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from("direct:out").to("mock:out");
            }
        });
    }

    /** The runtime keeps one protocol instance; its device factories hold this test's context. */
    @After
    public void cleanupProtocol() throws Exception {
        ((CamelOutputProtocol) LookupContextFactory.getLookupContext().lookupOutputProtocol("camelprotocol")).cleanup();
    }

    /**
     * The mock endpoint is reset because one test calls this twice. Sending "a b" must deliver two
     * bodies, the second with index "1" and the caller header copied from the request's in header.
     */
    private void expectWords(String uri, Object... headers) throws Exception {
        MockEndpoint out = mock("mock:out");
        out.reset();
        out.expectedBodiesReceived("a", "b");
        out.message(1).header("index").isEqualTo("1");
        out.message(1).header("caller").isEqualTo("test");
        request(uri, "a b", headers);
        out.assertIsSatisfied();
    }

    @Test
    public void camelProtocolSendsToEndpointByDeviceAndBySend() throws Exception {
        // The first call takes Sender's device path; the second adds the send field, so the same
        // words go through factory.send.
        expectWords("volante:sender", "device", "direct:out", "protocol", "camelprotocol", "caller", "test");
        expectWords("volante:sender", "device", "direct:out", "protocol", "camelprotocol", "caller", "test", "send", "yes");
    }

    @Test
    public void camelRmiProtocolPrefixesDeviceName() throws Exception {
        // With camel.device.prefix=direct:, the device name "out" addresses direct:out.
        expectWords("volante:sender?camel.device.prefix=direct:", "device", "out", "protocol", "camelrmiprotocol", "caller", "test");
    }

    /**
     * Runs the flow with no exchange; the send field stays null, so the single word "auto" goes
     * through a device.
     */
    private static void runOutsideCamel(TransformContext context, String device) throws Exception {
        MessageFlow flow = LookupContextFactory.getLookupContext().lookupMessageFlow("sender");
        DataObject input = flow.createInputDataObject();
        input.setField(0, "auto");
        input.setField(1, device);
        input.setField(2, "camelprotocol");
        flow.run(input, context);
    }

    @Test
    public void outsideCamelNeedsAutocreate() throws Exception {
        File file = new File("target/autocreate/auto.txt");
        // Deleting first makes sure the file checked below was written by this run.
        file.delete();
        TransformContext transformContext = new TransformContextImpl();
        // With autocreate set, the protocol can reach the file endpoint without a Camel context
        // given by the caller.
        transformContext.setProperty("camel.context.autocreate", "true");
        runOutsideCamel(transformContext, "file:target/autocreate?fileName=auto.txt");
        assertEquals("auto", new String(Files.readAllBytes(file.toPath())));

        try {
            // Without autocreate it must fail with a TransformException whose message starts with
            // "camel.context is not available".
            runOutsideCamel(new TransformContextImpl(), "file:target/autocreate?fileName=never.txt");
            fail();
        } catch (TransformException e) {
            assertTrue(e.getMessage().startsWith("camel.context is not available"));
        }
    }
}
