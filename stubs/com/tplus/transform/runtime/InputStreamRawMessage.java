/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** A raw message over a stream, read once when its content is first asked for. */
public abstract class InputStreamRawMessage extends RawMessage {
    private final boolean closeStream;
    private byte[] content;

    public InputStreamRawMessage(boolean closeStream) {
        this.closeStream = closeStream;
    }

    protected abstract InputStream createStream() throws IOException;

    byte[] readContent() throws IOException {
        if (content == null) {
            InputStream in = createStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1;) {
                buffer.write(chunk, 0, n);
            }
            if (closeStream) {
                in.close();
            }
            content = buffer.toByteArray();
        }
        return content;
    }

    public Object getAsObject() throws TransformException {
        try {
            return readContent();
        } catch (IOException e) {
            throw new TransformException(e.getMessage(), e);
        }
    }
}
