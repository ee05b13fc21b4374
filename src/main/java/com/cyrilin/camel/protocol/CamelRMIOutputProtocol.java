/*
 * Picks its delegate output protocol on first use by looking it up by name through
 * LookupContextFactory, then forwards createDevice and send to it. Before forwarding, each call
 * may rename the device. When the Camel branch was chosen, a prefix read from the transform
 * context is put in front of the device factory name.
 */
package com.cyrilin.camel.protocol;

import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.LookupContextFactory;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputProtocol;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.rmi.RemoteException;

import javax.naming.NamingException;

/**
 * Delegates to one of two output protocols. If camel is on the classpath, the camelprotocol
 * is chosen, otherwise the embedded rmiprotocol is chosen
 *
 */
public class CamelRMIOutputProtocol implements OutputProtocol {

    OutputProtocol delegate;
    /**
     * Stays null when Camel is absent, which turns off renaming.
     */
    private String deviceNamePrefixProperty;

    public OutputDevice createDevice(DeviceInfo deviceInfo, TransformContext transformContext) throws RemoteException, TransformException {
        initDelegate();
        deviceInfo = fixDeviceInfo(deviceInfo, transformContext);
        return delegate.createDevice(deviceInfo, transformContext);
    }

    private DeviceInfo fixDeviceInfo(DeviceInfo deviceInfo, TransformContext transformContext) {
        if(deviceNamePrefixProperty!=null){
            String prefix = (String) transformContext.getProperty(deviceNamePrefixProperty);
            if(prefix!=null){
                // For example, prefix "test." and name "orders" give "test.orders"; the other
                // DeviceInfo fields are copied and the caller's object is left unchanged.
                return new DeviceInfo(prefix+deviceInfo.getDeviceFactoryName(),
                    deviceInfo.getMessageIdentifier(),
                    deviceInfo.getOutputFormatName(),
                    deviceInfo.getEncoding());
            }
        }
        return deviceInfo; 
    }

    public void send(Object message, DeviceInfo deviceInfo, TransformContext transformContext) throws RemoteException, TransformException {
        initDelegate();
        deviceInfo = fixDeviceInfo(deviceInfo, transformContext);
        delegate.send(message, deviceInfo, transformContext);
    }


    /**
     * Synchronized so the delegate is looked up only once; a lookup failure leaves it null, so the
     * next call tries again.
     */
    private synchronized void initDelegate() throws TransformException {
        if(delegate==null){
            String delegateProtocol;
            try {
                Class.forName("org.apache.camel.CamelContext");
                delegateProtocol = "camelprotocol";
                deviceNamePrefixProperty = "camel.device.prefix";
            } catch (ClassNotFoundException e) {
                delegateProtocol = "rmiprotocol";
            }
            try {
                // A NamingException is wrapped in a TransformException that keeps its message and
                // cause.
                delegate = LookupContextFactory.getLookupContext().lookupOutputProtocol(delegateProtocol);
            } catch (NamingException e) {
                throw new TransformException(e.getMessage(),e);
            }
        }
    }
}
