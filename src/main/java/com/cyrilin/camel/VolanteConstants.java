package com.cyrilin.camel;

/**
 * Constants used by the Volante component
 */
public final class VolanteConstants {

    /**
     * Used to indicate the XSLT file to use as the transformation
     */
    public static final String XSLT_RESOURCE_URI = "CamelXsltResourceUri";

    /**
     * Holder of constants only; never instantiated.
     */
    private VolanteConstants() {
    }
}
