/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.util.log;

public class LogFactory {
    public static Log getLog(Class type) {
        return new Log() {
        };
    }
}
