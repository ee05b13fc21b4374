/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A raw message over a file's content. */
public class FileInputSource extends InputStreamRawMessage {
    private final String path;

    public FileInputSource(String path) throws IOException {
        super(true);
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        this.path = path;
    }

    protected InputStream createStream() throws IOException {
        return new FileInputStream(path);
    }
}
