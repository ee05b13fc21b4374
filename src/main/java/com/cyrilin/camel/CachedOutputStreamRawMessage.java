package com.cyrilin.camel;

import com.tplus.transform.runtime.OutputStreamRawMessage;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.TransformException;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.camel.Exchange;
import org.apache.camel.converter.stream.CachedOutputStream;

/**
 * A {@link RawMessage} implementation using CachedOutputStream
 */
public class CachedOutputStreamRawMessage extends OutputStreamRawMessage {
    /**
     * The single cached stream lives as long as this message and is handed out both to the flow,
     * as its write target, and to the processor, as the out body.
     */
    private final CachedOutputStream cachedOutputStream;
    private Exchange exchange;
    private boolean firstOutput = true;

    public CachedOutputStreamRawMessage(Exchange exchange) {
        this.exchange = exchange;
        // The stream is tied to the exchange so Camel's stream caching settings for that exchange
        // apply to what the flow writes.
        this.cachedOutputStream = new CachedOutputStream(exchange);
    }

    /**
     * Return the current Camel exchange object
     *
     * @return the current Camel exchange object
     */
    public Exchange getExchange() {
        return exchange;
    }

    /**
     * Get the underlying output stream stored in the currentMessage
     *
     * @return the underlying output stream stored in the currentMessage
     */
    public CachedOutputStream getCachedOutputStream() {
        return cachedOutputStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append(RawMessage data) throws TransformException {
        // Only the first append is used: properties, encoding and content come from that message,
        // and later appends are silently dropped.
        if(firstOutput){
            copyProperties(data, this);
            firstOutput = false;
            String enc = data.getSpecifiedEncoding();
            if(enc != null){
                setEncoding(enc);
            }
            super.append(data);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected OutputStream createStream() throws IOException {
        // Always the same stream, so everything written ends up in the stream that
        // getCachedOutputStream exposes.
        return cachedOutputStream;
    }
}
