/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime.collection;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
