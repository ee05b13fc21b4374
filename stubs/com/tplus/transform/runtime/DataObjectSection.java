/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** A repeating part of a data object; the component only tells it apart from other values. */
public interface DataObjectSection {
}
