/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** A raw message over any object; its content is the object itself. */
public class WrapperRawMessage extends RawMessage {
    private final Object object;

    public WrapperRawMessage(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public Object getAsObject() {
        return object;
    }
}
