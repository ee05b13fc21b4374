/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** A field's name, designer type and scope ("in", "out" or "inout"). */
public class FieldMetaInfo {
    private final String name;
    private final DesignerType designerType;
    private final String scope;

    public FieldMetaInfo(String name, DesignerType designerType, String scope) {
        this.name = name;
        this.designerType = designerType;
        this.scope = scope;
    }

    public String getName() {
        return name;
    }

    public DesignerType getDesignerType() {
        return designerType;
    }

    /** The only string property a field has is its "scope". */
    public String getStringProperty(String property) {
        return "scope".equals(property) ? scope : null;
    }
}
