/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.util.List;

public class TransformException extends Exception {
    /** The exceptions a run collected when made from a list, else null; read by VolanteFlowWrapper. */
    final List exceptions;

    public TransformException(String message) {
        this(message, null);
    }

    public TransformException(String message, Throwable cause) {
        super(message, cause);
        this.exceptions = null;
    }

    public TransformException(List exceptions) {
        super(exceptions.size() + " exceptions: " + exceptions);
        this.exceptions = exceptions;
    }
}
