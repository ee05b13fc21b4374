/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.util.List;

/** What MessageFlow.run2 gives back: the output and the exceptions the run collected. */
public class Result {
    private final Object output;
    private final List exceptions;

    public Result(Object output, List exceptions) {
        this.output = output;
        this.exceptions = exceptions;
    }

    public Object getOutput() {
        return output;
    }

    public List getExceptions() {
        return exceptions;
    }
}
