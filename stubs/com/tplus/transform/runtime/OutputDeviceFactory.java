/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.rmi.RemoteException;

public interface OutputDeviceFactory {
    OutputDevice createDevice(DeviceInfo deviceInfo, TransformContext context) throws RemoteException, TransformException;

    void send(Object message, DeviceInfo deviceInfo, TransformContext context) throws RemoteException, TransformException;
}
