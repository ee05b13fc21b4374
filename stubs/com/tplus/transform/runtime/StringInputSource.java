/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** A raw message over text. */
public class StringInputSource extends RawMessage {
    private final String text;

    public StringInputSource(String text) {
        this.text = text;
    }

    public Object getAsObject() {
        return text;
    }
}
