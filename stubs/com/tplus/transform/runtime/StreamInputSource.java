/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.IOException;
import java.io.InputStream;

/** A raw message over a given stream. */
public class StreamInputSource extends InputStreamRawMessage {
    private final InputStream stream;

    public StreamInputSource(InputStream stream, boolean closeStream) {
        super(closeStream);
        this.stream = stream;
    }

    protected InputStream createStream() {
        return stream;
    }

    public byte[] getAsBytes() throws IOException {
        return readContent();
    }

    public String getAsString() throws IOException {
        String encoding = getSpecifiedEncoding();
        return encoding == null ? new String(readContent()) : new String(readContent(), encoding);
    }
}
