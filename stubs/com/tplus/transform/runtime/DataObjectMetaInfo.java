/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

public class DataObjectMetaInfo {
    private final FieldMetaInfo[] fields;

    public DataObjectMetaInfo(FieldMetaInfo... fields) {
        this.fields = fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public FieldMetaInfo getFieldMetaInfo(int index) {
        return fields[index];
    }
}
