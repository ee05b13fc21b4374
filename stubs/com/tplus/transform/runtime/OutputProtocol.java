/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** An output device factory that the runtime looks up by protocol name. */
public interface OutputProtocol extends OutputDeviceFactory {
}
