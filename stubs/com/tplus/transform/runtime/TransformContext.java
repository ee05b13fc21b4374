/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

public interface TransformContext {
    Object getProperty(String name);

    void setProperty(String name, Object value);
}
