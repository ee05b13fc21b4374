/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.rmi.RemoteException;

/** A message flow: the user's content, registered in transform-lookup.properties. */
public interface MessageFlow {
    DataObject createInputDataObject();

    DataObject run(DataObject input, TransformContext context) throws RemoteException, TransformException;

    Result run2(DataObject input, TransformContext context) throws RemoteException, TransformException;
}
