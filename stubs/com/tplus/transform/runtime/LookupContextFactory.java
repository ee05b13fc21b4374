/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.naming.NamingException;

public class LookupContextFactory {
    public static final String LOOKUP_RESOURCE = "transform-lookup.properties";

    private static LookupContext lookupContext;

    /** One context for the class loader's lifetime, built from every resource transform-lookup.properties. */
    public static synchronized LookupContext getLookupContext() throws NamingException {
        if (lookupContext == null) {
            Properties names = new Properties();
            try {
                Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(LOOKUP_RESOURCE);
                while (resources.hasMoreElements()) {
                    InputStream in = resources.nextElement().openStream();
                    try {
                        names.load(in);
                    } finally {
                        in.close();
                    }
                }
            } catch (IOException e) {
                NamingException error = new NamingException("Cannot read " + LOOKUP_RESOURCE);
                error.setRootCause(e);
                throw error;
            }
            lookupContext = new LookupContext(names);
        }
        return lookupContext;
    }
}
