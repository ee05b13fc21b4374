/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime.io;

import com.tplus.transform.runtime.ByteArrayInputSource;
import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputStreamRawMessage;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.StringInputSource;
import com.tplus.transform.runtime.TransformException;

/** A device that appends what is written to one output stream message. */
public class RawMessageOutputDevice implements OutputDevice {
    private final OutputStreamRawMessage message;
    private final DeviceInfo deviceInfo;

    public RawMessageOutputDevice(OutputStreamRawMessage message, DeviceInfo deviceInfo) {
        this.message = message;
        this.deviceInfo = deviceInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** Text and bytes are appended as raw messages over them. */
    public void write(Object data) throws TransformException {
        if (data instanceof RawMessage) {
            message.append((RawMessage) data);
        } else if (data instanceof byte[]) {
            message.append(new ByteArrayInputSource((byte[]) data));
        } else {
            message.append(new StringInputSource(String.valueOf(data)));
        }
    }

    public void close() throws TransformException {
    }
}
