/*
 * Declares the message flows that the volante: endpoint tests look up by name. Each one extends
 * Flow, which builds its input and output DataObjects from field meta info and wraps run's result
 * in a Result with an empty exception list, so subclasses only write run. Echo and EchoBinary
 * share one run and differ only in the designer type of the first field. Context stores the last
 * TransformContext in a static field for tests to read, Fail always throws, and Sender pushes
 * words through an output device factory.
 */
package com.cyrilin.camel;

import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.DataObjectMetaInfo;
import com.tplus.transform.runtime.DesignerType;
import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.FieldMetaInfo;
import com.tplus.transform.runtime.LookupContext;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputDeviceFactory;
import com.tplus.transform.runtime.OutputStreamRawMessage;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.Result;
import com.tplus.transform.runtime.StringInputSource;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;

/**
 * The flows the tests run, registered in src/test/resources/transform-lookup.properties.
 */
public class TestFlows {
    static final DesignerType STRING = DesignerType.DESIGNER_STRING_TYPE;
    static final DesignerType RAW = DesignerType.DESIGNER_RAW_MESSAGE_TYPE;

    /**
     * The input and output meta infos are built once per flow instance; every DataObject it
     * creates shares them, and field indexes follow the order given to the constructor.
     */
    abstract static class Flow implements MessageFlow {
        private final DataObjectMetaInfo input;
        private final DataObjectMetaInfo output;

        /**
         * Input comes as an array, made with fields(), so that the output fields can be varargs
         * after it; fields() with no arguments gives a flow with no input fields.
         */
        Flow(FieldMetaInfo[] input, FieldMetaInfo... output) {
            this.input = new DataObjectMetaInfo(input);
            this.output = new DataObjectMetaInfo(output);
        }

        public DataObject createInputDataObject() {
            return new DataObject(input);
        }

        /**
         * Values are set by position, so the first value goes into the first output field; output
         * fields left without a value stay null, as output() does for Context.
         */
        DataObject output(Object... values) {
            DataObject result = new DataObject(output);
            for (int i = 0; i < values.length; i++) {
                result.setField(i, values[i]);
            }
            return result;
        }

        /**
         * No exceptions are ever collected here, so a flow's failures reach the caller only as
         * exceptions thrown from run.
         */
        public Result run2(DataObject input, TransformContext context) throws RemoteException, TransformException {
            return new Result(run(input, context), new ArrayList());
        }
    }

    static FieldMetaInfo[] fields(FieldMetaInfo... fields) {
        return fields;
    }

    static FieldMetaInfo field(String name, DesignerType type, String scope) {
        return new FieldMetaInfo(name, type, scope);
    }

    /**
     * Writes "echo: " and the body's text into its inout field, with the property echoed, and
     * gives that field back as the reply and the class of the body as "kind".
     */
    public static class Echo extends Flow {
        public Echo() {
            this(RAW);
        }

        /**
         * The body field's type comes from the caller: RAW for Echo and BINARY for EchoBinary. The
         * second field is an inout raw message that the caller must fill, because run casts it
         * without a check.
         */
        Echo(DesignerType bodyType) {
            super(fields(field("body", bodyType, "in"), field("sink", RAW, "inout")),
                    field("reply", RAW, "out"), field("kind", STRING, "out"));
        }

        public DataObject run(DataObject input, TransformContext context) throws TransformException {
            Object body = input.getField(0);
            // The first field's designer type turns the body into text, so a body "text" gives
            // "echo: text" whether it arrived as a raw message or as bytes.
            RawMessage echo = new StringInputSource("echo: " + input.getFieldDesignerType(0).format(body));
            echo.setProperty("echoed", "yes");
            // The inout field must hold an OutputStreamRawMessage; any other value makes the cast
            // throw ClassCastException.
            OutputStreamRawMessage sink = (OutputStreamRawMessage) input.getField(1);
            sink.append(echo);
            // kind is the simple class name of the body as the flow received it, for example
            // "StringInputSource" or "byte[]", which the tests compare to check the endpoint's
            // conversion.
            return output(sink, body.getClass().getSimpleName());
        }
    }

    public static class EchoBinary extends Echo {
        public EchoBinary() {
            super(DesignerType.DESIGNER_BINARY_TYPE);
        }
    }

    /** Keeps the context it ran with and sets the out header "flow" where camel.out.headers is given. */
    public static class Context extends Flow {
        /**
         * Static, so a test can read it after the request returns; each run overwrites it, so it
         * holds only the last context.
         */
        static TransformContext seen;

        public Context() {
            super(fields());
        }

        public DataObject run(DataObject input, TransformContext context) {
            seen = context;
            // The map is present only when the endpoint supplies it; an entry put here ends up as
            // an out header of the exchange.
            Map headers = (Map) context.getProperty("camel.out.headers");
            if (headers != null) {
                headers.put("flow", "set");
            }
            return output();
        }
    }

    public static class Fail extends Flow {
        public Fail() {
            super(fields(field("body", STRING, "in")), field("reply", STRING, "out"));
        }

        /**
         * Always throws, with the body appended, for example "bad input x" for body "x".
         */
        public DataObject run(DataObject input, TransformContext context) throws TransformException {
            throw new TransformException("bad input " + input.getField(0));
        }
    }

    /**
     * Sends each word of the body, with its index as property, to the device named by the device
     * field, through the output protocol named by the protocol field: by device write and close,
     * or by one send when the send field is set.
     */
    public static class Sender extends Flow {
        public Sender() {
            super(fields(field("body", STRING, "in"), field("device", STRING, "in"), field("protocol", STRING, "in"),
                    field("send", STRING, "in")), field("reply", STRING, "out"));
        }

        public DataObject run(DataObject input, TransformContext context) throws RemoteException, TransformException {
            // Field 2 names the output protocol and field 1 the device, which goes in as the
            // factory name of DeviceInfo with its other three parts null.
            OutputDeviceFactory factory = LookupContext.getOutputDeviceFactory((String) input.getField(2), context);
            DeviceInfo info = new DeviceInfo((String) input.getField(1), null, null, null);
            // Splitting on a single space turns "a b c" into three words with indexes 0, 1 and 2;
            // two spaces in a row would give an empty word.
            String[] words = ((String) input.getField(0)).split(" ");
            for (int i = 0; i < words.length; i++) {
                RawMessage message = new StringInputSource(words[i]);
                message.setProperty("index", String.valueOf(i));
                // Any non-null value in the send field picks the single send call; when it is
                // null, each word gets a device of its own that is written and closed before the
                // next word.
                if (input.getField(3) != null) {
                    factory.send(message, info, context);
                } else {
                    OutputDevice device = factory.createDevice(info, context);
                    device.write(message);
                    device.close();
                }
            }
            // The reply counts the words, so "a b c" gives "sent 3".
            return output("sent " + words.length);
        }
    }
}
