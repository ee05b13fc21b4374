/*
 * Buffers a transform's output and sends it as one Camel message to the endpoint named by the
 * device factory name. The constructor takes a starting header map from the context. Each write
 * copies RawMessage properties into the headers and hands the data to an OutputMessageDevice.
 * Close then sends the collected output with those headers through the shared ProducerTemplate.
 * Nothing is sent until close, so all writes must come first.
 */
package com.cyrilin.camel.protocol;

import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.collection.StringList;
import com.tplus.transform.runtime.io.OutputMessageDevice;
import com.tplus.transform.util.log.Log;
import com.tplus.transform.util.log.LogFactory;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ProducerTemplate;

public class CamelDevice implements OutputDevice {
    public static final String CAMEL_OUT_HEADERS = "camel.out.headers";
    DeviceInfo deviceInfo;
    TransformContext cxt;
    OutputMessageDevice outputMessageDevice;
    private ProducerTemplate producerTemplate;

    /**
     * Holds the headers sent on close. When it is replaced by a Map found under CAMEL_OUT_HEADERS,
     * that same map object is used, so later puts change it in place.
     */
    Map headers = new HashMap();
    protected static Log log = LogFactory.getLog(CamelDevice.class);

    public CamelDevice(DeviceInfo deviceInfo, TransformContext cxt, ProducerTemplate producerTemplate){
        this.deviceInfo = deviceInfo;
        this.cxt = cxt;
        this.producerTemplate = producerTemplate;
        outputMessageDevice = new OutputMessageDevice(deviceInfo);
        // A context property that is missing or is not a Map leaves the empty HashMap in place.
        Object map = cxt.getProperty(CAMEL_OUT_HEADERS);


        if(map instanceof Map){
            headers = (Map) map;
        }
    }

    public DeviceInfo getDeviceInfo() throws RemoteException {
        return deviceInfo; 
    }


    public void write(Object data) throws RemoteException, TransformException{
        if (data instanceof RawMessage) {
            RawMessage rawData = (RawMessage) data;
            // A message carrying its own header map replaces the current one, so headers put by
            // earlier writes are dropped unless that map already holds them.
            Object camelHeader = rawData.getProperty(CAMEL_OUT_HEADERS);
            if(camelHeader instanceof Map){
                headers = (Map) camelHeader;
            }
            StringList propertyNames = rawData.getPropertyNames();
            if (propertyNames != null) {
                for (int i = 0; i < propertyNames.size(); i++) {
                    String name = (String) propertyNames.get(i);
                    Object value = rawData.getProperty(name);
                    // Every RawMessage property becomes a Camel header, and a later value
                    // overwrites an earlier one with the same name. The header map itself is not
                    // put into itself.
                    if(value != headers)
                        headers.put(name,value);
                }
            }
        }
        outputMessageDevice.write(data);
    }


    public void close() throws RemoteException, TransformException{
        // The output gathered by every write since construction goes out as a single message body.
        Object output = outputMessageDevice.getOutput();
        if(headers != null){
            producerTemplate.sendBodyAndHeaders(deviceInfo.getDeviceFactoryName(),output,headers);
        } else {
            producerTemplate.sendBody(deviceInfo.getDeviceFactoryName(),output);
        }
    }

}
