/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.util.log;

/** The runtime's log; the component holds one but calls nothing on it. */
public interface Log {
}
