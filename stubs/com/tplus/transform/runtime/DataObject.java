/* Stand-in for the transform runtime, which no registry serves: only what the Camel component calls. */
package com.tplus.transform.runtime;

/** The fields of a flow's input or output, as its meta info describes them. */
public class DataObject {
    private final DataObjectMetaInfo metaInfo;
    private final Object[] values;

    public DataObject(DataObjectMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
        this.values = new Object[metaInfo.getFieldCount()];
    }

    public DataObjectMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public int getFieldCount() {
        return values.length;
    }

    public Object getField(int index) {
        return values[index];
    }

    public void setField(int index, Object value) {
        values[index] = value;
    }

    public void setNull(int index) {
        values[index] = null;
    }

    public String getFieldName(int index) {
        return metaInfo.getFieldMetaInfo(index).getName();
    }

    public DesignerType getFieldDesignerType(int index) {
        return metaInfo.getFieldMetaInfo(index).getDesignerType();
    }
}
