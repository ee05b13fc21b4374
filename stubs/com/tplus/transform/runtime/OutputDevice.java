/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.rmi.RemoteException;

public interface OutputDevice {
    DeviceInfo getDeviceInfo() throws RemoteException;

    void write(Object data) throws RemoteException, TransformException;

    void close() throws RemoteException, TransformException;
}
