/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** A raw message over bytes. */
public class ByteArrayInputSource extends RawMessage {
    private final byte[] bytes;

    public ByteArrayInputSource(byte[] bytes) {
        this.bytes = bytes;
    }

    public Object getAsObject() {
        return bytes;
    }
}
