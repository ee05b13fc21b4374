/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Maps a data object to XML and back by field name: an element per field under one root. */
public class VolanteFlowWrapper {

    /** Writes &lt;output&gt; with an element per field, then &lt;exceptions&gt; with each exception's message. */
    public static String mapOutputDataObjectToXML(DataObject output, TransformException exception) throws TransformException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("output");
            document.appendChild(root);
            for (int i = 0; output != null && i < output.getFieldCount(); i++) {
                Element field = document.createElement(output.getFieldName(i));
                field.setTextContent(output.getFieldDesignerType(i).format(output.getField(i)));
                root.appendChild(field);
            }
            if (exception != null) {
                Element exceptions = document.createElement("exceptions");
                List list = exception.exceptions != null ? exception.exceptions : Collections.singletonList(exception);
                for (Object each : list) {
                    Element element = document.createElement("exception");
                    element.setTextContent(((Throwable) each).getMessage());
                    exceptions.appendChild(element);
                }
                root.appendChild(exceptions);
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(xml));
            return xml.toString();
        } catch (TransformException e) {
            throw e;
        } catch (Exception e) {
            throw new TransformException("Cannot write the output as XML", e);
        }
    }

    /** Sets each field whose name matches a child element of the root from that element's text. */
    public static void parseInputObjectFromXML(DataObject input, RawMessage xml) throws TransformException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.getContentText()))).getDocumentElement();
        } catch (Exception e) {
            throw new TransformException("Cannot read the input XML", e);
        }
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            for (int i = 0; i < input.getFieldCount(); i++) {
                if (node instanceof Element && node.getNodeName().equals(input.getFieldName(i))) {
                    input.setField(i, input.getFieldDesignerType(i).parse(node.getTextContent()));
                }
            }
        }
    }
}
