/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime.mail;

import com.tplus.transform.runtime.InputStreamRawMessage;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.DataHandler;

/** A raw message over an attachment's content. */
public class DataHandlerRawMessage extends InputStreamRawMessage {
    private final DataHandler dataHandler;

    public DataHandlerRawMessage(DataHandler dataHandler) {
        super(true);
        this.dataHandler = dataHandler;
    }

    protected InputStream createStream() throws IOException {
        return dataHandler.getInputStream();
    }
}
