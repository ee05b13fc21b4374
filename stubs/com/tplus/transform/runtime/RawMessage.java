/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import com.tplus.transform.runtime.collection.StringList;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

/** A message with content, named properties kept in the order set, attachments and an encoding. */
public abstract class RawMessage {
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
    private final Map<String, RawMessage> attachments = new LinkedHashMap<String, RawMessage>();
    private String encoding;

    /** The content: a String, a byte[] or a Binary. */
    public abstract Object getAsObject() throws TransformException;

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public StringList getPropertyNames() {
        StringList names = new StringList();
        names.addAll(properties.keySet());
        return names;
    }

    public String getSpecifiedEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void addAttachment(String name, RawMessage attachment) {
        attachments.put(name, attachment);
    }

    public void dispose() throws TransformException {
        properties.clear();
        attachments.clear();
    }

    /** Adds the properties of one message to another; those already on the target stay unless overwritten. */
    protected static void copyProperties(RawMessage from, RawMessage to) {
        to.properties.putAll(from.properties);
    }

    /** The content as bytes, text encoded with the message's encoding or the platform default. */
    byte[] getContentBytes() throws TransformException {
        Object content = getAsObject();
        if (content instanceof Binary) {
            return ((Binary) content).getAsBytes();
        }
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        try {
            String text = String.valueOf(content);
            return encoding == null ? text.getBytes() : text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new TransformException(e.getMessage(), e);
        }
    }

    /** The content as text, bytes decoded with the message's encoding or the platform default. */
    String getContentText() throws TransformException {
        Object content = getAsObject();
        if (content instanceof String) {
            return (String) content;
        }
        try {
            byte[] bytes = getContentBytes();
            return encoding == null ? new String(bytes) : new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new TransformException(e.getMessage(), e);
        }
    }
}
