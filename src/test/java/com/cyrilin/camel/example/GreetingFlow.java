/*
 * Implements the greeting flow: run joins the greeting field, or "Hello" when it is null, with the
 * name field into the reply, and gives the name's length as a string. run2 runs the same and also
 * collects a TransformException when no greeting is given, reporting it instead of throwing it.
 */
package com.cyrilin.camel.example;

import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.DataObjectMetaInfo;
import com.tplus.transform.runtime.DesignerType;
import com.tplus.transform.runtime.FieldMetaInfo;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.Result;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.util.ArrayList;
import java.util.List;

/**
 * The example's flow: greets the name in the body with the greeting header, "Hello" when there
 * is none; run2 reports a missing greeting as a collected exception.
 */
public class GreetingFlow implements MessageFlow {
    /**
     * Field order sets the indexes: name is field 0 and greeting is field 1, in input and output
     * alike.
     */
    private static final DataObjectMetaInfo INPUT = new DataObjectMetaInfo(
            new FieldMetaInfo("name", DesignerType.DESIGNER_STRING_TYPE, "in"),
            new FieldMetaInfo("greeting", DesignerType.DESIGNER_STRING_TYPE, "in"));
    private static final DataObjectMetaInfo OUTPUT = new DataObjectMetaInfo(
            new FieldMetaInfo("reply", DesignerType.DESIGNER_STRING_TYPE, "out"),
            new FieldMetaInfo("length", DesignerType.DESIGNER_STRING_TYPE, "out"));

    public DataObject createInputDataObject() {
        return new DataObject(INPUT);
    }

    public DataObject run(DataObject input, TransformContext context) {
        String name = (String) input.getField(0);
        String greeting = input.getField(1) == null ? "Hello" : (String) input.getField(1);
        DataObject output = new DataObject(OUTPUT);
        output.setField(0, greeting + ", " + name + "!");
        // Name "Ann" gives length "3"; a null name throws NullPointerException here.
        output.setField(1, String.valueOf(name.length()));
        return output;
    }

    public Result run2(DataObject input, TransformContext context) {
        List exceptions = new ArrayList();
        // The missing greeting only adds to the list; the reply is still built with "Hello".
        if (input.getField(1) == null) {
            exceptions.add(new TransformException("no greeting given"));
        }
        return new Result(run(input, context), exceptions);
    }
}
