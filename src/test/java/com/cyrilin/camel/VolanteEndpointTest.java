/*
 * Runs flows through volante: endpoints, using the request helpers of RouteTestSupport on a fresh
 * Camel context per test. It checks how the in body, headers and attachments fill the flow's input
 * fields and how its output fields come back as the out body and headers. It also covers
 * conversion of the body by the first field's type, the XML input and output options, POJO input,
 * the Camel objects put into the transform context, and how failures are set on the exchange.
 */
package com.cyrilin.camel;

import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.naming.NameNotFoundException;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.component.file.GenericFile;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class VolanteEndpointTest extends RouteTestSupport {

    /** A body of a class of the test's own, that Camel has no converter for. */
    static class Point {
        /**
         * This text is what the flow receives as the body's content, so echo replies with "echo:
         * point(1,2)".
         */
        public String toString() {
            return "point(1,2)";
        }
    }

    /**
     * Camel converts the out body to String here, so a stream body is read into text.
     */
    private static String body(Exchange exchange) {
        return exchange.getOut().getBody(String.class);
    }

    @Test
    public void runsFlowOnBodyAndHeaders() throws Exception {
        // The body fills the flow's name field and the greeting header fills its greeting field.
        Exchange exchange = request("volante:greeting", new Processor() {
            public void process(Exchange exchange) {
                exchange.getIn().setBody("world");
                exchange.getIn().setHeader("greeting", "Hi");
                exchange.getIn().addAttachment("note", new DataHandler("attached", "text/plain"));
            }
        });
        Message out = exchange.getOut();
        // "world" has five characters, so length is "5"; the checks below show in headers and
        // attachments carried over to the out message.
        assertEquals("Hi, world!", out.getBody());
        assertEquals("5", out.getHeader("length"));
        assertEquals("Hi", out.getHeader("greeting"));
        assertNotNull(out.getAttachment("note"));
    }

    @Test
    public void convertsBodyToFirstFieldType() throws Exception {
        // The file is written under target so that the File and GenericFile bodies have the real
        // content "text".
        File file = new File("target/body.txt");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write("text".getBytes());
        stream.close();
        GenericFile<File> wrapped = new GenericFile<File>();
        wrapped.setFile(file);

        // Each row holds a flow name, a body and the simple class name the flow must have
        // received; every row must still echo "echo: text".
        Object[][] cases = {
            {"echo", "text", "StringInputSource"},
            {"echo", "text".getBytes(), "ByteArrayInputSource"},
            {"echo", file, "FileInputSource"},
            {"echo", wrapped, "FileInputSource"},
            {"echo", new ByteArrayInputStream("text".getBytes()), "VolanteCamelStreamRawMessage"},
            {"echoBinary", "text", "byte[]"},
            {"echoBinary", new ByteArrayInputStream("text".getBytes()), "byte[]"},
        };
        for (Object[] each : cases) {
            Exchange exchange = request("volante:" + each[0], each[1]);
            assertEquals(each[2], exchange.getOut().getHeader("kind"));
            assertEquals("echo: text", body(exchange));
        }
        // The greeting flow's first field is a String, so a stream body reaches it as "text".
        assertEquals("Hello, text!", body(request("volante:greeting", new ByteArrayInputStream("text".getBytes()))));
    }

    @Test
    public void inoutRawMessageComesBackAsStreamWithItsProperties() throws Exception {
        Exchange exchange = request("volante:echo", "text");
        // The inout field comes back as an InputStream body, and the raw message's property
        // "echoed" comes back as an out header.
        assertTrue(exchange.getOut().getBody() instanceof InputStream);
        assertEquals("echo: text", body(exchange));
        assertEquals("yes", exchange.getOut().getHeader("echoed"));
    }

    @Test
    public void outputAsXml() throws Exception {
        // With a greeting header the XML holds both output fields, with length 3 for "Ann";
        // without one, run2's collected exception appears in an exceptions element.
        String xml = body(request("volante:greeting?output-as-xml=true", "Ann", "greeting", "Hi"));
        assertTrue(xml, xml.contains("<output><reply>Hi, Ann!</reply><length>3</length></output>"));
        xml = body(request("volante:greeting?output-as-xml=true", "Ann"));
        assertTrue(xml, xml.contains("<exceptions><exception>no greeting given</exception></exceptions>"));
    }

    @Test
    public void inputAsXml() throws Exception {
        // Field values from the XML body win over headers, so the header value "ignored" does not
        // replace "Hey".
        Exchange exchange = request("volante:greeting?input-as-xml=true",
                "<input><greeting>Hey</greeting><name>Ann</name></input>", "greeting", "ignored");
        assertEquals("Hey, Ann!", body(exchange));
        assertEquals("3", exchange.getOut().getHeader("length"));
    }

    @Test
    public void inputAsPojo() throws Exception {
        // Without the option, a body Camel cannot convert still reaches the flow as a
        // StringInputSource; with input-as-pojo it arrives as a WrapperRawMessage whose text comes
        // from toString.
        Exchange exchange = request("volante:echo", new Point());
        assertEquals("StringInputSource", exchange.getOut().getHeader("kind"));
        exchange = request("volante:echo?input-as-pojo=true", new Point());
        assertEquals("WrapperRawMessage", exchange.getOut().getHeader("kind"));
        assertEquals("echo: point(1,2)", body(exchange));
    }

    @Test
    public void camelObjectsAreContextProperties() throws Exception {
        // The query option mode=fast becomes a context property, next to the Camel context, the
        // exchange, its messages, headers and properties.
        Exchange exchange = request("volante:context?mode=fast", "body", "in", "header");
        TransformContext seen = TestFlows.Context.seen;
        assertEquals("fast", seen.getProperty("mode"));
        assertSame(context, seen.getProperty("camel.context"));
        assertSame(exchange, seen.getProperty("camel.exchange"));
        assertSame(exchange.getIn(), seen.getProperty("camel.in"));
        assertSame(exchange.getIn().getHeaders(), seen.getProperty("camel.in.headers"));
        assertSame(exchange.getOut(), seen.getProperty("camel.out"));
        assertSame(exchange.getProperties(), seen.getProperty("camel.properties"));
        assertEquals("set", exchange.getOut().getHeader("flow"));

        // With populate-out-header=false the out headers map is not given to the flow, so the
        // header it would set never appears.
        exchange = request("volante:context?populate-out-header=false", "body");
        assertNull(TestFlows.Context.seen.getProperty("camel.out.headers"));
        assertNull(exchange.getOut().getHeader("flow"));
    }

    @Test
    public void failures() throws Exception {
        // A flow exception does not propagate out of request; it is set on the exchange.
        Exchange exchange = request("volante:fail", "x");
        assertTrue(exchange.getException() instanceof TransformException);
        assertEquals("bad input x", exchange.getException().getMessage());
        // An unknown flow name fails the exchange with NameNotFoundException.
        exchange = request("volante:nosuch", "x");
        assertTrue(exchange.isFailed());
        assertTrue(exchange.getException() instanceof NameNotFoundException);
    }
}
