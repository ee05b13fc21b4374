/*
 * Resolves Camel output devices by device factory name, keeping one CamelOutputDeviceFactory per
 * name for the life of the protocol. createDevice and send both look up or create the factory for
 * the name in the DeviceInfo. They then either return a device from it or let the factory send the
 * message. cleanup stops every cached factory and empties the cache, so the next call builds new
 * ones.
 */
package com.cyrilin.camel.protocol;

import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputDeviceFactory;
import com.tplus.transform.runtime.OutputProtocol;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CamelOutputProtocol implements OutputProtocol {

    /**
     * Keyed by device factory name; the values are always CamelOutputDeviceFactory instances,
     * which the cast in cleanup relies on.
     */
    Map deviceFactories = new HashMap();

    public CamelOutputProtocol() throws RemoteException {

    }

    public void cleanup(){
        Iterator it = deviceFactories.values().iterator();
        while(it.hasNext()){
            CamelOutputDeviceFactory factory = (CamelOutputDeviceFactory) it.next();
            factory.cleanup();
        }
        deviceFactories.clear();
    }


    public OutputDevice createDevice(DeviceInfo deviceInfo, TransformContext cxt) throws RemoteException, TransformException {
        return getCamelDevice(deviceInfo, cxt);
    }

    public void send(Object toSend, DeviceInfo deviceInfo, TransformContext cxt) throws RemoteException, TransformException {
       OutputDeviceFactory deviceFactory = getCamelDeviceFactory(deviceInfo, cxt);
       deviceFactory.send(toSend,deviceInfo,cxt);
    }


    private OutputDevice getCamelDevice(DeviceInfo deviceInfo, TransformContext tcxt) throws RemoteException, TransformException {
        String deviceFactoryName = deviceInfo.getDeviceFactoryName();
        OutputDeviceFactory factory = getDeviceFactory(deviceFactoryName,tcxt);
        return factory.createDevice(deviceInfo,tcxt);
    }

    private OutputDeviceFactory getCamelDeviceFactory(DeviceInfo deviceInfo, TransformContext cxt) throws RemoteException, TransformException {
        String deviceFactoryName = deviceInfo.getDeviceFactoryName();
        return getDeviceFactory(deviceFactoryName,cxt);
    }

    /**
     * Synchronized so that two threads asking for the same new name do not both build a factory.
     * The context passed on the first request for a name decides its CamelContext; later requests
     * with that name reuse the factory whatever context they carry.
     */
    private synchronized OutputDeviceFactory getDeviceFactory(String name, TransformContext tcxt) throws TransformException {
        OutputDeviceFactory camelOutputDeviceFactory =  (OutputDeviceFactory) deviceFactories.get(name);
        if(camelOutputDeviceFactory == null){
            camelOutputDeviceFactory = new CamelOutputDeviceFactory(name,tcxt);
            deviceFactories.put(name,camelOutputDeviceFactory);
        }
        return camelOutputDeviceFactory;
    }
}
