/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.IOException;
import java.io.OutputStream;

/** A raw message that is written to: each appended message's content goes into its stream. */
public abstract class OutputStreamRawMessage extends RawMessage {
    private OutputStream stream;

    protected abstract OutputStream createStream() throws IOException;

    public void append(RawMessage data) throws TransformException {
        try {
            if (stream == null) {
                stream = createStream();
            }
            stream.write(data.getContentBytes());
            stream.flush();
        } catch (IOException e) {
            throw new TransformException(e.getMessage(), e);
        }
    }

    /** What was written went into the stream: there is nothing here to read back. */
    public Object getAsObject() throws TransformException {
        throw new TransformException("An output stream message has no content to read");
    }
}
