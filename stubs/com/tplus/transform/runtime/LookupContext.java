/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/** Names to classes, from lines messageflow.NAME=CLASS and outputprotocol.NAME=CLASS; one instance a name. */
public class LookupContext {
    private final Properties names;
    private final Map<String, Object> instances = new HashMap<String, Object>();

    LookupContext(Properties names) {
        this.names = names;
    }

    public MessageFlow lookupMessageFlow(String name) throws NamingException {
        return (MessageFlow) lookup("messageflow." + name);
    }

    public OutputProtocol lookupOutputProtocol(String name) throws NamingException {
        return (OutputProtocol) lookup("outputprotocol." + name);
    }

    private synchronized Object lookup(String key) throws NamingException {
        Object instance = instances.get(key);
        if (instance == null) {
            String className = names.getProperty(key);
            if (className == null) {
                throw new NameNotFoundException(key + " is not registered in " + LookupContextFactory.LOOKUP_RESOURCE);
            }
            try {
                instance = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader()).newInstance();
            } catch (Exception e) {
                NamingException error = new NamingException("Cannot create " + className + " for " + key);
                error.setRootCause(e);
                throw error;
            }
            instances.put(key, instance);
        }
        return instance;
    }

    /**
     * How the runtime hands a flow the factory of its output devices: the one the caller put in
     * the context under "device.*", else the output protocol registered under protocolName.
     */
    public static OutputDeviceFactory getOutputDeviceFactory(String protocolName, TransformContext context) throws TransformException {
        Object factory = context.getProperty("device.*");
        if (factory instanceof OutputDeviceFactory) {
            return (OutputDeviceFactory) factory;
        }
        try {
            return LookupContextFactory.getLookupContext().lookupOutputProtocol(protocolName);
        } catch (NamingException e) {
            throw new TransformException(e.getMessage(), e);
        }
    }
}
