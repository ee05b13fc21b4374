/*
 * Runs a message flow against each Camel exchange: the flow is looked up once by name and cached,
 * the in message is turned into the flow's input data object, the flow runs with a transform
 * context holding the endpoint parameters and Camel objects, and the result becomes a new out
 * message. Field 0 of the input and output data objects carries the body, while later fields map
 * to message headers by field name. Static helpers convert between Camel body types and the flow's
 * raw message, string, binary and data object types. Input raw messages are disposed after each
 * run, and ordinary exceptions are stored on the exchange rather than thrown.
 */
package com.cyrilin.camel;

import com.tplus.transform.runtime.Binary;
import com.tplus.transform.runtime.ByteArrayInputSource;
import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.DataObjectMetaInfo;
import com.tplus.transform.runtime.DataObjectSection;
import com.tplus.transform.runtime.DesignerType;
import com.tplus.transform.runtime.FieldMetaInfo;
import com.tplus.transform.runtime.FileInputSource;
import com.tplus.transform.runtime.InputStreamRawMessage;
import com.tplus.transform.runtime.LookupContext;
import com.tplus.transform.runtime.LookupContextFactory;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.OutputStreamRawMessage;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.Result;
import com.tplus.transform.runtime.StreamInputSource;
import com.tplus.transform.runtime.StringInputSource;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformContextImpl;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.VolanteFlowWrapper;
import com.tplus.transform.runtime.WrapperRawMessage;
import com.tplus.transform.runtime.collection.StringList;
import com.tplus.transform.runtime.mail.DataHandlerRawMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.naming.NamingException;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.WrappedFile;
import org.apache.camel.converter.stream.CachedOutputStream;
import org.apache.camel.impl.DefaultMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Camel processor that runs a Volante message flow on the in message of an exchange.
 */
public class VolanteMessageFlowProcessor implements Processor{
    private static final transient Logger LOG = LoggerFactory.getLogger(VolanteEndpoint.class);

    /**
     * Keys read from the endpoint parameters; each value is parsed with Boolean.valueOf, so only
     * "true" in any case turns a flag on.
     */
    public static final String OUTPUT_AS_XML = "output-as-xml";
    public static final String INPUT_AS_XML = "input-as-xml";
    public static final String INPUT_AS_POJO = "input-as-pojo";
    public static final String POPULATE_OUT_HEADER = "populate-out-header";

    private CamelContext camelContext;
    String messageFlowName;
    private Map parameters;
    /**
     * Set by getMessageFlow on first use and then shared by every exchange this processor handles.
     */
    private MessageFlow messageFlow;

    public VolanteMessageFlowProcessor(CamelContext camelContext, String messageFlowName, Map parameters){
        this.camelContext = camelContext;
        this.messageFlowName = messageFlowName;
        this.parameters = parameters;
    }

    /**
     * Looks the flow up only while none is cached; a failed lookup throws before assignment, so
     * the next exchange tries again.
     */
    private MessageFlow getMessageFlow() throws NamingException{
        if(this.messageFlow == null){
            LookupContext lookupContext = LookupContextFactory.getLookupContext();
            this.messageFlow = lookupContext.lookupMessageFlow(messageFlowName);
        }
        return messageFlow;
    }

    public void process(Exchange exchange) throws Exception {
        onExchange(exchange);
    }

    protected void onExchange(Exchange exchange) throws Exception{
        MessageFlow flow = getMessageFlow();
        onExchange(exchange, flow, parameters);
    }

    /**
     * Order matters: the out message takes the in headers and attachments before the context
     * properties are set, so the flow can see them under "camel.out.headers", and the inputs are
     * built last. With output-as-xml the whole output data object is rendered as XML together with
     * the exceptions collected during the run; otherwise only field 0 becomes the body and the
     * other fields become headers.
     */
    protected static void onExchange(Exchange exchange, MessageFlow flow, Map parameters) throws Exception{
        Message in = exchange.getIn();

        boolean outputAsXML = getBooleanParameter(parameters, OUTPUT_AS_XML);
        boolean inputAsXML = getBooleanParameter(parameters, INPUT_AS_XML);
        boolean inputAsPOJO = getBooleanParameter(parameters, INPUT_AS_POJO);
        // Unlike the other flags, populate-out-header is true when absent.
        boolean populateOutHeader = getBooleanParameter(parameters, POPULATE_OUT_HEADER, true);
        DataObject inputObject = null;

        try{
            Message out = getCamelMessage(exchange.getContext());
            out.setHeaders(in.getHeaders());
            out.setAttachments(in.getAttachments());

            TransformContext transformContext = prepareContext(parameters);
            prepareContextProperties(exchange, in, out, transformContext, populateOutHeader);

            inputObject = prepareInputParameters(in, flow, inputAsXML, inputAsPOJO);

            if(outputAsXML){                
                Result result = flow.run2(inputObject, transformContext);
                DataObject outputObject = (DataObject)result.getOutput();
                List exceptions = result.getExceptions();
                String outXML = VolanteFlowWrapper.mapOutputDataObjectToXML(outputObject, toTransformException(exceptions));
                out.setBody(outXML);
            }
            else{
                DataObject outputObject = flow.run(inputObject, transformContext);
                // An output with no fields leaves the out message with only the copied headers and
                // attachments.
                if(outputObject.getFieldCount() > 0){
                    Object firstOutput = outputObject.getField(0);

                    Object outBody = prepareOutputBody(firstOutput, outputObject.getFieldDesignerType(0));
                    // Properties of a raw first output become headers before the later output
                    // fields are set, so a field with the same name overrides the property.
                    copyHeader(firstOutput, out);
                    prepareOutputParameters(out, outputObject);
                    out.setBody(outBody);
                }
            }
            // Reached only on success; on an Exception the new out message is dropped.
            exchange.setOut(out);
        }
        catch(Error e){
            // Errors are logged and rethrown, unlike the exceptions below.
            LOG.error("[Volante camel]System error while processing message", e);
            throw e;
        }
        catch(Exception e){
            // Exceptions are not rethrown; Camel sees them through the exchange.
            exchange.setException(e);
        }
        finally{
            // Runs after success or failure once inputs exist; if building the inputs throws,
            // inputObject stays null and nothing is disposed.
            if(inputObject != null){
                disposeInputMessages(inputObject);
            }
        }
    }

    /**
     * Creates the out message through reflection: it tries a DefaultMessage constructor taking a
     * CamelContext and, if that constructor is absent or fails, falls back to the no-argument one,
     * so either form of DefaultMessage works.
     */
    private static DefaultMessage getCamelMessage(CamelContext camelContext)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException{
        try
        {
            Constructor<DefaultMessage> constructor = DefaultMessage.class.getConstructor(CamelContext.class);
            return constructor.newInstance(camelContext);
        }
        catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e)
        {
            // fall back to the no-argument constructor
            return DefaultMessage.class.getConstructor().newInstance();
        }
    }


    /**
     * A missing key gives null, which Boolean.valueOf reads as false; a non-String value fails the
     * cast.
     */
    static boolean getBooleanParameter(Map parameters, String name){
        Object param = parameters.get(name);
        return Boolean.valueOf((String)param).booleanValue();
    }

    /**
     * Only a null value falls back to the default; any other string than "true" gives false, so
     * "yes" turns the flag off.
     */
    static boolean getBooleanParameter(Map parameters, String name, boolean defaultValue){
        Object param = parameters.get(name);
        if(param != null){
            return Boolean.valueOf((String)param).booleanValue();
        }
        return defaultValue;
    }

    /**
     * Returns null for a null or empty list, the single element when it is already a
     * TransformException, and otherwise one TransformException wrapping the whole list, e.g. two
     * exceptions become one wrapper.
     */
    private static TransformException toTransformException(List exceptions){
        if(exceptions == null || exceptions.size() <= 0){
            return null;
        }
        else if(exceptions.size() == 1 && exceptions.get(0) instanceof TransformException){
            return (TransformException)exceptions.get(0);
        }
        return new TransformException(exceptions);
    }

    /**
     * Exposes the Camel objects to the flow under fixed "camel.*" keys; the out headers map is
     * added only when populateOutHeader is true.
     */
    static void prepareContextProperties(Exchange exchange, Message in, Message out, TransformContext transformContext, boolean populateOutHeader){
        transformContext.setProperty("camel.context", exchange.getContext());
        transformContext.setProperty("camel.exchange", exchange);
        transformContext.setProperty("camel.in", in);
        transformContext.setProperty("camel.in.headers", in.getHeaders());
        transformContext.setProperty("camel.out", out);
        if (populateOutHeader) {
            transformContext.setProperty("camel.out.headers", out.getHeaders());
        }
        transformContext.setProperty("camel.properties", exchange.getProperties());
    }

    /**
     * A CachedOutputStreamRawMessage the flow wrote into is handed on as an input stream over its
     * cached bytes; any other value goes through toPayload.
     */
    static Object prepareOutputBody(Object output, DesignerType type) throws IOException, TransformException{
        Object outBody;
        if (output instanceof CachedOutputStreamRawMessage){
            CachedOutputStreamRawMessage outputMessage = (CachedOutputStreamRawMessage)output;
            CachedOutputStream cachedOutputStream = outputMessage.getCachedOutputStream();
            outBody = cachedOutputStream.getWrappedInputStream();
        }
        else{
            outBody = toPayload(output, type);
        }
        return outBody;
    }

    /**
     * Disposes each raw message field except CachedOutputStreamRawMessage instances, whose cached
     * stream can back the out body built by prepareOutputBody. Every other field, including those,
     * is set to null instead. A failing dispose is logged and the loop moves on.
     */
    static void disposeInputMessages(DataObject inputObject){
        for(int i=0; i < inputObject.getFieldCount(); i++){
            Object field = inputObject.getField(i);
            if(field instanceof RawMessage && !(field instanceof CachedOutputStreamRawMessage)){
                try{
                    ((RawMessage)field).dispose();
                }
                catch (TransformException e){
                    LOG.error("Error cleaning up " + inputObject.getFieldName(i), e);
                }
            }
            else{
                inputObject.setNull(i);
            }
        }
    }

    /**
     * Fields from index 1 become out headers named after the field; index 0 is skipped because it
     * already supplied the body.
     */
    static void prepareOutputParameters(Message out, DataObject outputs) throws NamingException, RemoteException, TransformException{
        DataObjectMetaInfo metaInfo = outputs.getMetaInfo();
        for(int i=1; i < metaInfo.getFieldCount(); i++){
            FieldMetaInfo fieldMetaInfo = metaInfo.getFieldMetaInfo(i);
            String name = fieldMetaInfo.getName();
            out.setHeader(name, outputs.getField(i));
        }
    }

    /**
     * True when the scope property contains "out" in any case, e.g. "InOut" or "out".
     */
    private static boolean isInOut(FieldMetaInfo fieldMetaInfo){
        String scope = fieldMetaInfo.getStringProperty("scope");
        return scope.toLowerCase().indexOf("out") != -1;
    }

    /**
     * With input-as-xml the whole input object is parsed from the body read as a raw message.
     * Otherwise field 0 takes the body converted to its declared type, with the in headers and
     * attachments copied on if it is a raw message. Each later field is either a new
     * CachedOutputStreamRawMessage, for an out-scoped raw message field, or the same-named header
     * converted to its type.
     */
    static DataObject prepareInputParameters(Message in, MessageFlow flow, boolean inputAsXML, boolean inputAsPOJO)
            throws NamingException, IOException, TransformException{
        DataObject inputDataObject = flow.createInputDataObject();

        if(inputAsXML){
            VolanteFlowWrapper.parseInputObjectFromXML(
                    inputDataObject,
                    (RawMessage)getBody(in, DesignerType.DESIGNER_RAW_MESSAGE_TYPE, inputAsPOJO));
            return inputDataObject;
        }

        DataObjectMetaInfo metaInfo = inputDataObject.getMetaInfo();
        // A flow without inputs gets an empty object and the body is ignored.
        if(metaInfo.getFieldCount() <= 0){
            return inputDataObject;
        }

        DesignerType firstParamType = metaInfo.getFieldMetaInfo(0).getDesignerType();
        Object body = getBody(in, firstParamType, inputAsPOJO);
        Object bodyParam = toType(body, firstParamType);
        copyHeader(in, bodyParam);
        inputDataObject.setField(0, bodyParam);

        for(int i=1; i < metaInfo.getFieldCount(); i++){
            FieldMetaInfo fieldMetaInfo = metaInfo.getFieldMetaInfo(i);
            String name = fieldMetaInfo.getName();
            if(isInOut(fieldMetaInfo) &&
                    fieldMetaInfo.getDesignerType() == DesignerType.DESIGNER_RAW_MESSAGE_TYPE){
                // Gives the flow a stream to write into, read back by prepareOutputBody if the
                // flow returns it as the first output.
                OutputStreamRawMessage outputStreamRawMessage = new CachedOutputStreamRawMessage(in.getExchange());
                inputDataObject.setField(i, outputStreamRawMessage);
            }
            else{
                // A missing header gives null, which toType passes through, so the field stays
                // null.
                String paramValue = in.getHeader(name, String.class);
                Object param = toType(paramValue, fieldMetaInfo.getDesignerType());
                inputDataObject.setField(i, param);
            }
        }

        return inputDataObject;
    }


    /**
     * Reads the body in the shape the first parameter expects. Streams go straight to toType, and
     * string or binary parameters use Camel's type conversion for other body classes. For a raw
     * message parameter, known classes are wrapped by toRawMessage. An unknown object is wrapped
     * whole under input-as-pojo, and otherwise converted to bytes, then to a String, failing only
     * if both give null. For other types, data objects and sections go through toType and anything
     * else is returned unchanged.
     */
    private static Object getBody(Message in, DesignerType firstParamType, boolean inputAsPOJO)
            throws TransformException{

        Object body = in.getBody();
        if(body == null){
            return null;
        }
        else if(body instanceof InputStream){
            return toType(body, firstParamType);
        }

        if(firstParamType == DesignerType.DESIGNER_STRING_TYPE){
            if (body instanceof String){
                return body;
            } else {
                return in.getBody(String.class);
            }
        }

        if(firstParamType == DesignerType.DESIGNER_BINARY_TYPE){
            if (body instanceof byte[]){
                return body;
            } else {
                return in.getBody(byte[].class);
            }
        }

        if(firstParamType == DesignerType.DESIGNER_RAW_MESSAGE_TYPE){
            RawMessage rawMessage = toRawMessage(body);
            if(rawMessage != null){
                body = rawMessage;
            }
            else{
                if(inputAsPOJO){
                    body = new WrapperRawMessage(body);
                }
                else{
                    byte[] bodyBytes = in.getBody(byte[].class);
                    if(bodyBytes != null){
                        body = new ByteArrayInputSource(bodyBytes);
                    }
                    else{
                        String bodyString = in.getBody(String.class);
                        if(bodyString != null){
                            body = new StringInputSource(bodyString);
                        }
                        else{
                            throw new TransformException(
                                    "Conversion error, found class " + body.getClass().getName() + ". Cannot convert to byte[] or String");
                        }
                    }
                }
            }
        }
        else if(body instanceof DataObject || body instanceof DataObjectSection){
            return toType(body, firstParamType);
        }
        return body;
    }

    /**
     * Wraps raw messages, strings, byte arrays, files by absolute path, wrapped files holding a
     * File, and input streams. It returns null for other classes and for wrapped files whose
     * payload is not a File, leaving callers to choose a fallback.
     */
    private static RawMessage toRawMessage(Object body) throws TransformException{
        RawMessage rawMessage = null;
        if (body instanceof RawMessage){
            rawMessage = (RawMessage)body;
        }
        else if(body instanceof String){
            return new StringInputSource((String)body);
        }
        else if(body instanceof byte[]){
            return new ByteArrayInputSource((byte[])body);
        }
        else if(body instanceof File){
            try {
                rawMessage = new FileInputSource(((File)body).getAbsolutePath());
            } catch (IOException e) {
                throw new TransformException(e.getMessage(), e);
            }
        }
        else if(body instanceof WrappedFile){

            try {
                Object file = ((WrappedFile)body).getFile();
                if (file instanceof File) {
                    File inFile = (File) file;
                    String fileName = inFile.getAbsolutePath();
                    rawMessage = new FileInputSource(fileName);
                }
            } catch (IOException e) {
                throw new TransformException(e.getMessage(), e);
            }

        }
        else if(body instanceof InputStream){
            try {
                rawMessage = new VolanteCamelStreamRawMessage(body);
            } catch (Exception e) {
                throw new TransformException("Error reading input stream", e);
            }
        }
        return rawMessage;
    }


    /**
     * Raw message that reads from a Camel body input stream; createStream returns that same stream
     * object.
     */
    private static class VolanteCamelStreamRawMessage extends InputStreamRawMessage{
        private final Object body;

        public VolanteCamelStreamRawMessage(Object body) throws TransformException {
            super(true);
            this.body = body;
        }

        protected InputStream createStream() throws IOException {
            return (InputStream)body;
        }
    }
    /**
     * Copies every in header onto the raw message as a property and adds each in attachment
     * wrapped in a DataHandlerRawMessage; non-raw bodies are left alone.
     */
    private static void copyHeader(Message in, Object bodyParam) throws IOException{
        if(bodyParam instanceof RawMessage){
            Map<String, Object> headers = in.getHeaders();
            RawMessage raw = (RawMessage)bodyParam;
            for(Iterator iterator = headers.entrySet().iterator(); iterator.hasNext();){
                Map.Entry entry = (Map.Entry)iterator.next();
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                raw.setProperty(key, value);
            }
            Set<String> attachmentNames = in.getAttachmentNames();
            for(Iterator iterator = attachmentNames.iterator(); iterator.hasNext(); ){
                String name = (String)iterator.next();
                DataHandler attachment = in.getAttachment(name);
                raw.addAttachment(name, new DataHandlerRawMessage(attachment));
            }
        }
    }

    /**
     * The reverse of the overload above: each property of a raw output becomes an out header of
     * the same name, replacing any header copied earlier from the in message.
     */
    static void copyHeader(Object bodyParam, Message out){
        if(bodyParam instanceof RawMessage){
            RawMessage raw = (RawMessage)bodyParam;
            StringList propertyNames = raw.getPropertyNames();
            for(int i=0; i < propertyNames.size(); i++){
                String name = (String)propertyNames.get(i);
                Object value = raw.getProperty(name);
                out.setHeader(name, value);
            }
        }
    }

    /**
     * Raw messages are unwrapped to their object, with Binary turned into a byte array. Byte
     * arrays, data objects and sections pass through unchanged, and any other value is formatted
     * to text by its designer type.
     */
    private static Object toPayload(Object output, DesignerType outputType) throws TransformException{
        if (output == null){
            return null;
        }
        else if (output instanceof RawMessage){
            Object object;
            if (output instanceof WrapperRawMessage){
                object = ((WrapperRawMessage)output).getObject();
            }
            else{
                object = ((RawMessage)output).getAsObject();
            }

            if (object instanceof String){
                return object;
            }
            else if(object instanceof byte[]){
                return object;
            }
            else if(object instanceof Binary){
                return((Binary)object).getAsBytes();
            }
            return object;
        }
        else if (output instanceof byte[]){
            return output;
        }
        else if(output instanceof DataObject || output instanceof DataObjectSection){
            return output;
        }
        else{
            return outputType.format(output);
        }
    }

    /**
     * Raw message fields take what toRawMessage yields. Binary fields accept byte arrays, streams
     * read fully, or strings encoded with the platform default charset. Data object and section
     * fields keep such objects. Any value not returned above falls through to parsing its text
     * form by the type, e.g. a byte array for a non-binary type is decoded to a String and passed
     * to type.parse; values with no text form throw.
     */
    private static Object toType(Object value, DesignerType type) throws TransformException{
        if(value == null){
            return value;
        }
        else if(type == DesignerType.DESIGNER_RAW_MESSAGE_TYPE){
            RawMessage rawMessage = toRawMessage(value);
            if(rawMessage != null){
                return rawMessage;
            }
        }
        
        else if(type == DesignerType.DESIGNER_BINARY_TYPE){
            if(value instanceof byte[]){
                return value;
            }
            else if(value instanceof InputStream){
                try {
                    return new StreamInputSource((InputStream)value, true).getAsBytes();
                } catch (IOException e) {
                    throw new TransformException("Error reading input stream", e);
                }
            }
            else if(value instanceof String){
                return ((String)value).getBytes();
            }
        }
        else if(type == DesignerType.DESIGNER_SECTION_TYPE || type == DesignerType.DESIGNER_DATAOBJECT_TYPE){
            if(value instanceof DataObject || value instanceof DataObjectSection){
                return value;
            }
        }

        String str = toText(value);
        if(str != null){
            return type.parse(str);
        }

        throw new TransformException("Error converting parameter to type " + type);
    }

    /**
     * Text of a string, a fully read stream, or a byte array decoded with the platform default
     * charset; null for any other class.
     */
    private static String toText(Object body) throws TransformException{
        if(body instanceof String){
            return (String)body;
        }
        else if(body instanceof InputStream){
            try {
                return new StreamInputSource((InputStream)body, true).getAsString();
            } catch (IOException e) {
                throw new TransformException("Error reading input stream", e);
            }
        }
        else if(body instanceof byte[]){
            return new String((byte[])body);
        }

        return null;
    }
    
    /**
     * Copies every endpoint parameter into a new context as a property, with keys cast to String,
     * so flag keys such as output-as-xml are included too.
     */
    public static TransformContext prepareContext(Map parameters){
        TransformContextImpl impl = new TransformContextImpl();
        for(Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext(); ){
            Map.Entry entry = (Map.Entry)iterator.next();
            impl.setProperty((String)entry.getKey(), entry.getValue());
        }
        return impl;
    }


}
