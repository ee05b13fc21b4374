/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    private final String deviceFactoryName;
    private final String messageIdentifier;
    private final String outputFormatName;
    private final String encoding;

    public DeviceInfo(String deviceFactoryName, String messageIdentifier, String outputFormatName, String encoding) {
        this.deviceFactoryName = deviceFactoryName;
        this.messageIdentifier = messageIdentifier;
        this.outputFormatName = outputFormatName;
        this.encoding = encoding;
    }

    public String getDeviceFactoryName() {
        return deviceFactoryName;
    }

    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    public String getOutputFormatName() {
        return outputFormatName;
    }

    public String getEncoding() {
        return encoding;
    }
}
