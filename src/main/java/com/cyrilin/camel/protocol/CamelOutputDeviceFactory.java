/*
 * Builds one ProducerTemplate from the CamelContext held in the transform context and hands it to
 * every CamelDevice it creates. If no context is present and the autocreate property is "true" in
 * any letter case, a new DefaultCamelContext is made and stored back so later lookups find it.
 * Otherwise construction fails with a TransformException. send runs a whole create, write and
 * close cycle for one message.
 */
package com.cyrilin.camel.protocol;

import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputDeviceFactory;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.rmi.RemoteException;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultCamelContext;

public class CamelOutputDeviceFactory implements OutputDeviceFactory {
    ProducerTemplate producerTemplate;
    public static final String CAMEL_CONTEXT="camel.context";
    public static final String CAMEL_CONTEXT_AUTO_CREATE="camel.context.autocreate";

    public CamelOutputDeviceFactory( String name, TransformContext tcxt) throws TransformException {
        producerTemplate = createProducer(name, tcxt);
    }

    ProducerTemplate createProducer(String name, TransformContext cxt) throws TransformException {
        CamelContext camelContext = (CamelContext) cxt.getProperty(CAMEL_CONTEXT);
        String camelContextAutoCreate = (String)cxt.getProperty(CAMEL_CONTEXT_AUTO_CREATE);
        // Only the string "true", ignoring case, turns on auto-creation; a missing or different
        // value leaves a missing context missing.
        if(camelContext==null && camelContextAutoCreate!=null&& camelContextAutoCreate.equalsIgnoreCase("true")){
            camelContext = new DefaultCamelContext();
            cxt.setProperty(CAMEL_CONTEXT,camelContext);
        }
        if(camelContext==null){
            throw new TransformException ("camel.context is not available in TransformContext. Flow should be initiated by camel or the context must be propagated");
        }
        return camelContext.createProducerTemplate();
    }

    public OutputDevice createDevice(DeviceInfo deviceInfo, TransformContext transformContext) throws RemoteException, TransformException {
       return new CamelDevice(deviceInfo,transformContext, producerTemplate);
    }

    public void send(Object message, DeviceInfo deviceInfo, TransformContext transformContext) throws RemoteException, TransformException {
        // Each call gets a fresh device and so a fresh output buffer; closing it is what sends the
        // message.
        OutputDevice device = createDevice(deviceInfo, transformContext);
        device.write(message);
        device.close();
    }

    public void cleanup() {
        try {
            // After stop, the template reference is cleared; an exception is printed and not
            // rethrown.
            producerTemplate.stop();
            producerTemplate = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
