/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime.io;

import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.TransformException;

import java.util.ArrayList;
import java.util.List;

/** Collects what is written: a raw message by its content, anything else as it is. */
public class OutputMessageDevice implements OutputDevice {
    private final DeviceInfo deviceInfo;
    private final List<Object> written = new ArrayList<Object>();

    public OutputMessageDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void write(Object data) throws TransformException {
        written.add(data instanceof RawMessage ? ((RawMessage) data).getAsObject() : data);
    }

    public void close() {
    }

    /** What was written: null for nothing, the one thing written, or the list of them in order. */
    public Object getOutput() {
        if (written.size() <= 1) {
            return written.isEmpty() ? null : written.get(0);
        }
        return new ArrayList<Object>(written);
    }
}
