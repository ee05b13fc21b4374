/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** The type a field has in the flow's design, which turns text into a field value and back. */
public final class DesignerType {
    public static final DesignerType DESIGNER_STRING_TYPE = new DesignerType("String");
    public static final DesignerType DESIGNER_BINARY_TYPE = new DesignerType("Binary");
    public static final DesignerType DESIGNER_RAW_MESSAGE_TYPE = new DesignerType("RawMessage");
    public static final DesignerType DESIGNER_SECTION_TYPE = new DesignerType("Section");
    public static final DesignerType DESIGNER_DATAOBJECT_TYPE = new DesignerType("DataObject");

    private final String name;

    private DesignerType(String name) {
        this.name = name;
    }

    public Object parse(String text) throws TransformException {
        if (this == DESIGNER_STRING_TYPE) {
            return text;
        } else if (this == DESIGNER_BINARY_TYPE) {
            return text.getBytes();
        } else if (this == DESIGNER_RAW_MESSAGE_TYPE) {
            return new StringInputSource(text);
        }
        throw new TransformException("A " + name + " field takes no text");
    }

    public String format(Object value) throws TransformException {
        if (value == null) {
            return null;
        } else if (this == DESIGNER_STRING_TYPE) {
            return value.toString();
        } else if (this == DESIGNER_BINARY_TYPE) {
            return new String((byte[]) value);
        } else if (this == DESIGNER_RAW_MESSAGE_TYPE) {
            return ((RawMessage) value).getContentText();
        }
        throw new TransformException("A " + name + " field has no text");
    }

    public String toString() {
        return name;
    }
}
