/*
 * Runs a named message flow on each incoming Camel exchange and sends each message the flow writes
 * to an output device on to the endpoint named by the "touri" parameter, as a separate exchange.
 * process resolves that endpoint, borrows a producer and builds an Emitter around it. onExchange
 * registers a ClientDeviceFactory under the "device.*" context property, so a device the flow
 * opens hands its captured raw message to Emitter.emit when it is closed. emit copies headers onto
 * a fresh correlated exchange, wraps the producer in a cached error handler and unit-of-work
 * processor, and dispatches it through doProcessSequential. After the flow returns, its first
 * output field becomes the out body of the original exchange, and the callback is then completed
 * synchronously.
 */
package com.cyrilin.camel;

import com.tplus.transform.runtime.DataObject;
import com.tplus.transform.runtime.DesignerType;
import com.tplus.transform.runtime.DeviceInfo;
import com.tplus.transform.runtime.LookupContext;
import com.tplus.transform.runtime.LookupContextFactory;
import com.tplus.transform.runtime.MessageFlow;
import com.tplus.transform.runtime.OutputDevice;
import com.tplus.transform.runtime.OutputDeviceFactory;
import com.tplus.transform.runtime.RawMessage;
import com.tplus.transform.runtime.TransformContext;
import com.tplus.transform.runtime.TransformException;
import com.tplus.transform.runtime.io.RawMessageOutputDevice;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;

import org.apache.camel.AsyncCallback;
import org.apache.camel.AsyncProcessor;
import org.apache.camel.CamelContext;
import org.apache.camel.CamelExchangeException;
import org.apache.camel.Endpoint;
import org.apache.camel.ErrorHandlerFactory;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.Traceable;
import org.apache.camel.impl.DefaultMessage;
import org.apache.camel.impl.ProducerCache;
import org.apache.camel.processor.ChildUnitOfWorkProcessor;
import org.apache.camel.processor.PipelineHelper;
import org.apache.camel.processor.ProcessorExchangePair;
import org.apache.camel.processor.UnitOfWorkProcessor;
import org.apache.camel.processor.aggregate.AggregationStrategy;
import org.apache.camel.spi.RouteContext;
import org.apache.camel.spi.TracedRouteNodes;
import org.apache.camel.spi.UnitOfWork;
import org.apache.camel.util.AsyncProcessorConverterHelper;
import org.apache.camel.util.AsyncProcessorHelper;
import org.apache.camel.util.CaseInsensitiveMap;
import org.apache.camel.util.CastUtils;
import org.apache.camel.util.EventHelper;
import org.apache.camel.util.ExchangeHelper;
import org.apache.camel.util.KeyValueHolder;
import org.apache.camel.util.ObjectHelper;
import org.apache.camel.util.ServiceHelper;
import org.apache.camel.util.StopWatch;
import org.apache.camel.util.concurrent.AtomicExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolanteSplitMessageFlowProcessor implements AsyncProcessor, Traceable {
	/**
	 * The logger is registered under VolanteEndpoint's name, so messages from this processor
	 * appear in that endpoint's log category.
	 */
	private static final transient Logger LOG = LoggerFactory
			.getLogger(VolanteEndpoint.class);
	
    /**
     * Cache containing created error handlers
     */
    private final ConcurrentMap<PreparedErrorHandler, Processor> errorHandlers = new ConcurrentHashMap<PreparedErrorHandler, Processor>();
    /**
     * Package-visible context received by the constructor; the producer cache is bound to it at
     * construction.
     */
    CamelContext camelContext;

    private Processor destination;
    private String messageFlowName;
    /**
     * Raw endpoint parameters: read here for "touri", and read again on every exchange for the
     * input and output flags in onExchange.
     */
    private Map parameters;
    /**
     * Default strategy that getAggregationStrategy returns when an exchange carries no strategy
     * entry for the emitter.
     */
    private AggregationStrategy aggregationStrategy;
    /**
     * When true, each exchange built by createNewExchange gets the parent unit-of-work property
     * that createUnitOfWorkProcessor checks.
     */
    private boolean shareUnitOfWork;
    /**
     * Looked up by name on first use and then reused for later exchanges.
     */
    private MessageFlow messageFlow;
    /**
     * Target URI from the "touri" parameter; each emitted message is sent to the producer resolved
     * for it.
     */
    private final String toURI;
    /**
     * Producers for toURI are borrowed from this cache for each exchange and returned once the
     * flow has run.
     */
    private final ProducerCache producerCache;
	
    public VolanteSplitMessageFlowProcessor(CamelContext camelContext, Processor destination, String messageFlowName,
			Map parameters) {
		this.camelContext = camelContext;
        this.destination = destination;
        this.messageFlowName = messageFlowName;
        this.parameters = parameters;
        // A missing "touri" entry leaves toURI null, and a value that is not a String fails this
        // cast at construction.
        this.toURI = (String) parameters.get("touri");
        this.producerCache = new ProducerCache(this, camelContext);
	}
	
    /**
     * Records the endpoint URI only when the processor is a Producer; for any other processor the
     * exchange property stays as it was.
     */
    protected static void setToEndpoint(Exchange exchange, Processor processor) {
        if (processor instanceof Producer) {
            Producer producer = (Producer) processor;
            exchange.setProperty(Exchange.TO_ENDPOINT, producer.getEndpoint().getEndpointUri());
        }
    }

    /**
     * Called once per Emitter to build the template from which every emitted exchange is later
     * copied.
     */
    private static Exchange copyExchangeNoAttachments(Exchange exchange, boolean preserveExchangeId) {
        Exchange answer = ExchangeHelper.createCopy(exchange, preserveExchangeId);
        // remove attachments from the answer as we forked/splitted and they should not be shared
        // (we don't deep clone attachments)
        answer.getIn().setAttachments(null);
        return answer;
    }

	@Override
	public String getTraceLabel() {
		// Tracing shows this node under the label multicast.
		return "multicast";
	}
	
    /**
     * The lookup goes through the runtime lookup context. If it throws a NamingException the field
     * stays null, so the next exchange tries the lookup again.
     */
    private MessageFlow getMessageFlow() throws NamingException {
        if(messageFlow == null) {
            LookupContext lookupContext = LookupContextFactory.getLookupContext();
            messageFlow = lookupContext.lookupMessageFlow(messageFlowName);
        }
        return messageFlow;
    }
    
	@Override
	public void process(Exchange exchange) throws Exception {
		// Delegates to the asynchronous variant through the helper, which waits for that variant's
		// callback to be completed.
		AsyncProcessorHelper.process(this, exchange);
	}

	@Override
	public boolean process(Exchange exchange, AsyncCallback callback) {
        try { 
        if (exchange.getUnitOfWork() != null) {
            RouteContext routeContext = exchange.getUnitOfWork().getRouteContext();
            routeContext.getRoute();
        }
        // The endpoint is resolved from toURI on every exchange, and the borrowed producer becomes
        // the Emitter's destination for each split message.
        Endpoint endpoint = ExchangeHelper.resolveEndpoint(exchange, this.toURI);
        Producer producer = producerCache.acquireProducer(endpoint);
        Emitter emitter = new Emitter(exchange, callback, producer);
        
 			// The flow runs synchronously inside this call, and emits happen while it runs, so the
 			// producer must stay acquired until it returns.
 			onExchange(exchange, callback, emitter, getMessageFlow(), parameters);
 	        producerCache.releaseProducer(endpoint, producer);
 	        // With no sub-exchange this clears the emitter's strategy entry, sets the exhausted
 	        // flag to false if the exchange holds an exception, and completes the callback
 	        // synchronously.
 	        emitter.doDone(exchange, null, callback, true, false);
        } catch(Exception e) {
        	exchange.setException(e);
        	callback.done(true);
        }
		// Returning true tells Camel the exchange finished synchronously.
		return true;
	}
	
	protected void onExchange(Exchange exchange, AsyncCallback callback,
			Emitter emitter, MessageFlow flow, Map parameters) throws Exception {
		Message in = exchange.getIn();
		// Input-format flags come from the endpoint parameters, and populating out headers
		// defaults to true when its parameter is absent.
		boolean inputAsXML = VolanteMessageFlowProcessor.getBooleanParameter(parameters, VolanteMessageFlowProcessor.INPUT_AS_XML);
		boolean inputAsPOJO = VolanteMessageFlowProcessor.getBooleanParameter(parameters, VolanteMessageFlowProcessor.INPUT_AS_POJO);
		boolean populateOutHeader = VolanteMessageFlowProcessor.getBooleanParameter(parameters, VolanteMessageFlowProcessor.POPULATE_OUT_HEADER, true);
		
		DataObject inputObject = null;
		try {
			// The out message starts with the inbound headers and attachments, so they are kept
			// even when the flow produces no output fields.
			Message out = new DefaultMessage();
			out.setHeaders(in.getHeaders());
			out.setAttachments(in.getAttachments());

			TransformContext transformContext = VolanteMessageFlowProcessor.prepareContext(parameters);
			VolanteMessageFlowProcessor.prepareContextProperties(exchange, in, out, transformContext, populateOutHeader);
			// Registered under the "device.*" context property, this factory is what turns device
			// output from the flow into separate exchanges through the Emitter.
			ClientDeviceFactory factory = new ClientDeviceFactory(emitter);
			transformContext.setProperty("device.*", factory);
				
			// Input is built from the in message according to the XML and POJO flags, and it is
			// disposed in the finally block.
			inputObject = VolanteMessageFlowProcessor.prepareInputParameters(in, flow, inputAsXML, inputAsPOJO);
			DataObject outputObject = flow.run(inputObject, transformContext);			
			
			// Only the first output field becomes the body, and its headers are copied onto the
			// out message; prepareOutputParameters receives the whole output object. With no
			// output fields, the exchange becomes InOnly with an empty out body.
			if (outputObject.getFieldCount() > 0) {
				Object firstOutput = outputObject.getField(0);
				Object outBody = VolanteMessageFlowProcessor.prepareOutputBody(firstOutput, outputObject.getFieldDesignerType(0));
				VolanteMessageFlowProcessor.copyHeader(firstOutput, out);
				out.setBody(outBody);
				VolanteMessageFlowProcessor.prepareOutputParameters(out, outputObject);
				exchange.setOut(out);
			} else {
				exchange.setPattern(ExchangePattern.InOnly);
				out.setBody(null);
				exchange.setOut(out);
			}
			
		} catch(Error e) {
			LOG.error("[Volante camel]System error while processing message", e);
			throw e;
		} catch(Exception e) {
			exchange.setException(e);
		} finally {
			// Input messages are disposed whether or not the flow succeeded, but only if they were
			// prepared.
			if(inputObject != null)
				VolanteMessageFlowProcessor.disposeInputMessages(inputObject);
		}
	}
	
    /**
     * Pairs an emitted exchange with the destination wrapped in error handling, and keeps the
     * unwrapped processor so getProducer can still report the target endpoint.
     */
    protected ProcessorExchangePair createProcessorExchangePair(int index, Processor processor, Exchange exchange, RouteContext routeContext) {
        Processor prepared = processor;

        // set the property to endpoint which is used by the CBR when sending to the real endpoint
        // (no end user processor)
        setToEndpoint(exchange, prepared);

        // and then wrap it with the error handler
        // this is needed in case of multicasting and an exception occurred
        prepared = createErrorHandler(routeContext, exchange, prepared);

        return new DefaultProcessorExchangePair(index, processor, prepared, exchange);
    }
    
    /**
     * Wrappers are cached per route context and processor, so repeated emits to the same producer
     * reuse one started error handler. Without a route context, only a unit-of-work wrapper is
     * built, and it is neither cached nor started here.
     */
    protected Processor createErrorHandler(RouteContext routeContext, Exchange exchange, Processor processor) {
        Processor answer;

        if (routeContext != null) {
            PreparedErrorHandler key = new PreparedErrorHandler(routeContext, processor);
            answer = errorHandlers.get(key);
            if (answer != null) {
               LOG.trace("Using existing error handler for: {}", processor);
                return answer;
            }

            LOG.trace("Creating error handler for: {}", processor);
            ErrorHandlerFactory builder = routeContext.getRoute().getErrorHandlerBuilder();
            // create error handler (create error handler directly to keep it light weight,
            // instead of using ProcessorDefinition.wrapInErrorHandler)
            try {
                processor = builder.createErrorHandler(routeContext, processor);
                // and wrap in unit of work processor so the copy exchange also can run under UoW
                answer = createUnitOfWorkProcessor(routeContext, processor, exchange);

                // must start the error handler
                ServiceHelper.startServices(answer);
            } catch (Exception e) {
                // Any failure while building or starting the handler surfaces as an unchecked
                // Camel exception out of emit.
                throw ObjectHelper.wrapRuntimeCamelException(e);
            }
            // If two threads build a handler for the same key at once, putIfAbsent keeps the first
            // one in the cache, while the other thread still returns its own instance.
            errorHandlers.putIfAbsent(key, answer);
        } else {
            answer = createUnitOfWorkProcessor(routeContext, processor, exchange);
        }

        return answer;
    }
    
    protected UnitOfWorkProcessor createUnitOfWorkProcessor(RouteContext routeContext, Processor processor, Exchange exchange) {
        // An exchange carrying a parent unit of work, as set by prepareSharedUnitOfWork, runs in a
        // child unit of work; any other exchange gets an independent one.
        UnitOfWork parent = exchange.getProperty(Exchange.PARENT_UNIT_OF_WORK, UnitOfWork.class);
        if (parent != null) {
            return new ChildUnitOfWorkProcessor(parent, routeContext, processor);
        } else {
            return new UnitOfWorkProcessor(routeContext, processor);
        }
    }
    
    /**
     * Fallback used by getAggregationStrategyForExchange when the exchange has no entry for the
     * emitter.
     */
    public AggregationStrategy getAggregationStrategy() {
        return aggregationStrategy;
    }

    /**
     * Checked by createNewExchange to decide whether a new exchange is linked to the parent unit
     * of work.
     */
    public boolean isShareUnitOfWork() {
        return shareUnitOfWork;
    }
    
    // Implementation classes
    // -------------------------------------------------------------------------
    
    static final class DefaultProcessorExchangePair implements ProcessorExchangePair {
        private final int index;
        private final Processor processor;
        private final Processor prepared;
        private final Exchange exchange;

        private DefaultProcessorExchangePair(int index, Processor processor, Processor prepared, Exchange exchange) {
            this.index = index;
            this.processor = processor;
            this.prepared = prepared;
            this.exchange = exchange;
        }

        public int getIndex() {
            return index;
        }

        public Exchange getExchange() {
            return exchange;
        }

        /**
         * Returns the unwrapped processor when it is a Producer, which lets doProcessSequential
         * time the send and raise the sending and sent events.
         */
        public Producer getProducer() {
            if (processor instanceof Producer) {
                return (Producer) processor;
            }
            return null;
        }

        /**
         * Returns the wrapped processor, which is the one that actually runs the exchange.
         */
        public Processor getProcessor() {
            return prepared;
        }

        /**
         * No per-pair setup or cleanup is needed, yet doProcessSequential still calls begin and
         * done around the processing.
         */
        public void begin() {
            // noop
        }

        public void done() {
            // noop
        }
    }
    
    /**
     * Holder for keeping the prepared error handlers for reuse
     */
    static final class PreparedErrorHandler extends KeyValueHolder<RouteContext, Processor> {
        public PreparedErrorHandler(RouteContext key, Processor value) {
            super(key, value);
        }
    }

    
    /**
     * Output-device factory handed to the flow. Each device it creates captures one message into a
     * new exchange from the Emitter and emits it when closed.
     */
    public static class ClientDeviceFactory implements OutputDeviceFactory, Serializable {
		private Emitter emitter;

		public ClientDeviceFactory(Emitter emitter) {
			this.emitter = emitter;
		}

	    @Override
		public OutputDevice createDevice(DeviceInfo info, TransformContext cxt)
				throws RemoteException, TransformException {
			try {
				// A fresh correlated exchange is created for each device, so each device yields
				// its own split message.
				CachedOutputStreamRawMessage cachedOutputStreamRawMessage = new CachedOutputStreamRawMessage(emitter.createNewExchange());
				return new CachedOutputDevice(cachedOutputStreamRawMessage, info);
			} catch (Exception e) {
				// Any failure, including one while creating the exchange, reaches the flow as a
				// TransformException.
				throw new TransformException("IO Error", e);
			}
	    }

	    @Override
		public void send(Object message, DeviceInfo info, TransformContext cxt)
				throws RemoteException, TransformException {
			// Closing the device is what triggers the emit, so send dispatches the message before
			// it returns.
			OutputDevice device = createDevice(info, cxt);
			device.write(message);
			device.close();
		}
	  
		class CachedOutputDevice extends RawMessageOutputDevice {
			private CachedOutputStreamRawMessage cachedOutputStreamRawMessage;

			public CachedOutputDevice(
					CachedOutputStreamRawMessage cachedOutputStreamRawMessage,
					DeviceInfo deviceInfo) {
				super(cachedOutputStreamRawMessage, deviceInfo);
				this.cachedOutputStreamRawMessage = cachedOutputStreamRawMessage;
				// Records the device factory name as the raw message's output.device property.
				cachedOutputStreamRawMessage.setProperty("output.device", deviceInfo.getDeviceFactoryName());
			}

			@Override
			public void close() throws TransformException {
				try {
					// Closing emits the captured message on the exchange created for it; an IO
					// failure there is rethrown as a TransformException.
					emitter.emit(cachedOutputStreamRawMessage, cachedOutputStreamRawMessage.getExchange());
				} catch (IOException e) {
					throw new TransformException("IO Error", e);
				}
			}
		}
	}
    
	/**
	 * Dispatcher for a single incoming exchange: it holds that exchange, its callback and the
	 * borrowed producer, and turns each captured raw message into a processed exchange. process
	 * creates one per exchange, and every device the flow opens shares it.
	 */
	class Emitter {
		/**
		 * Attachment-free copy of the original that keeps its exchange id; it serves as the
		 * template for every new exchange.
		 */
		private final Exchange copy;
		/**
		 * Position given to the next emitted message: 0 for the first, 1 for the second, and so
		 * on.
		 */
		int index;
		/**
		 * When true, an asynchronous failure that the pipeline helper says should stop processing
		 * ends the original exchange early.
		 */
		boolean stopOnException; 
		private Exchange exchange;
		private Processor destinationProcessor;
		private AsyncCallback callback;
        /**
         * Counts emitted exchanges whose asynchronous completion has been aggregated; the failure
         * messages quote it.
         */
        private AtomicInteger total = new AtomicInteger(0);
        
		Emitter(Exchange exchange, AsyncCallback callback, Processor destinationProcessor) {
			this.exchange = exchange;
			this.callback = callback;
			this.destinationProcessor = destinationProcessor;
			copy = copyExchangeNoAttachments(exchange, true);
		}
		
        protected void prepareSharedUnitOfWork(Exchange childExchange, Exchange parentExchange) {
            // The link is made through the PARENT_UNIT_OF_WORK property, which
            // createUnitOfWorkProcessor reads.
            childExchange.setProperty(Exchange.PARENT_UNIT_OF_WORK, parentExchange.getUnitOfWork());
        }
        
		void emit(RawMessage rawMessage, Exchange newExchange) throws IOException, TransformException {
			// Writes a trace line to standard output for every emitted message, naming the
			// exchange id and the raw message's property names.
			System.out.println("Emitting message "+newExchange.getExchangeId()+" > "+rawMessage.getPropertyNames());
	        // The route context of the original exchange selects which cached error handler is
	        // used; it is null when there is no unit of work.
	        RouteContext routeContext = exchange.getUnitOfWork() != null ? exchange.getUnitOfWork().getRouteContext() : null;
	        
			Message in = newExchange.getIn();
			// The raw message is converted as the raw-message designer type to become the body.
			Object body = VolanteMessageFlowProcessor.prepareOutputBody(rawMessage, DesignerType.DESIGNER_RAW_MESSAGE_TYPE);
			in.setBody(body);
			// A copy of the original inbound headers is set first and the raw message headers are
			// copied on top, so same-named headers from the flow win.
			in.setHeaders(new CaseInsensitiveMap(exchange.getIn().getHeaders()));
			VolanteMessageFlowProcessor.copyHeader(rawMessage, in);
			
			// Each message takes the next index and is paired with the wrapped producer, and the
			// new empty result holder means aggregation for it starts with no previous exchange.
			ProcessorExchangePair processorExchangePair = createProcessorExchangePair(index++, destinationProcessor, newExchange, routeContext);
			// The original exchange and its callback are passed so that a stopping failure can
			// complete the original early.
			doProcessSequential(exchange, new AtomicExchange(), processorExchangePair, callback, total);
		}
		
		Exchange createNewExchange() {
	        // A correlated copy of the template with a new exchange id, so each split message is
	        // distinct but can be traced back to the original.
	        final Exchange newExchange = ExchangeHelper.createCorrelatedCopy(copy, false);
            if (isShareUnitOfWork()) {
                prepareSharedUnitOfWork(newExchange, copy);
            }
            return newExchange;
		}
		
        /**
         * Processes one pair, timing the send when a producer is known and bracketing it in a
         * traced block. The completion work in the callback runs only when processing finished
         * asynchronously; a synchronous finish returns before the stop check, aggregation and
         * counting.
         */
        private boolean doProcessSequential(Exchange original, AtomicExchange result, ProcessorExchangePair pair,
                final AsyncCallback callback, AtomicInteger total) {

            boolean sync = true;

            Exchange exchange = pair.getExchange();
            Processor processor = pair.getProcessor();
            Producer producer = pair.getProducer();

            // Traced route nodes come from the child exchange's unit of work, if it has one.
            TracedRouteNodes traced = exchange.getUnitOfWork() != null ? exchange.getUnitOfWork().getTracedRouteNodes() : null;

            // compute time taken if sending to another endpoint
            final StopWatch watch = producer != null ? new StopWatch() : null;

            try {
                if (traced != null) {
                    traced.pushBlock();
                }

                if (producer != null) {
                    EventHelper.notifyExchangeSending(exchange.getContext(), exchange, producer.getEndpoint());
                }

                // let the prepared process it, remember to begin the exchange pair
                AsyncProcessor async = AsyncProcessorConverterHelper.convert(processor);
                pair.begin();
                sync = AsyncProcessorHelper.process(async, exchange, new AsyncCallback() {
                    public void done(boolean doneSync) {
                        pair.done();
                        if (producer != null) {
                            long timeTaken = watch.stop();
                            Endpoint endpoint = producer.getEndpoint();
                            // emit event that the exchange was sent to the endpoint
                            EventHelper.notifyExchangeSent(exchange.getContext(), exchange, endpoint, timeTaken);
                        }

                        // we only have to handle async completion of the routing slip
                        if (doneSync) {
                            return;
                        }
                        
                        Exchange subExchange = exchange;
                        // For example, with total at 2, a failing third message is reported as
                        // number 2, because the counter rises only after a successful aggregation.
                        boolean continueProcessing = PipelineHelper.continueProcessing(subExchange, "Sequential processing failed for number " + total.get(), LOG);
                        if (stopOnException && !continueProcessing) {
                            if (subExchange.getException() != null) {
                                subExchange.setException(new CamelExchangeException("Sequential processing failed for number " + total, subExchange, subExchange.getException()));
                            } else {
                                // we want to stop on exception, and the exception was handled by the error handler
                                // this is similar to what the pipeline does, so we should do the same to not break EIP semantics
                                result.set(subExchange);
                            }
                            // and do the done work
                            doDone(original, subExchange, callback, false, true);
                            return;
                        }

                        // they are done so work on the result
                        try {
                            // Uses the exchange's own strategy for this emitter if present,
                            // otherwise the default; a failure here also ends the original
                            // exchange.
                            doAggregate(getAggregationStrategyForExchange(subExchange), result, subExchange);
                        } catch (Throwable e) {
                            subExchange.setException(new CamelExchangeException("Sequential processing failed for number " + total, subExchange, e));
                            // and do the done work
                            doDone(original, subExchange, callback, false, true);
                            return;
                        }
                        
                        total.incrementAndGet();

                    }
                });
            } finally {
                // The block is popped even when processing throws, which keeps push and pop
                // balanced.
                if (traced != null) {
                    traced.popBlock();
                }
            }

            return sync;
        }
        
        
        /**
         * Finishes the original exchange in a fixed order: strategy cleanup, exhausted flag,
         * result copy and then the callback, so the caller sees the final state when it is
         * notified.
         */
        protected void doDone(Exchange original, Exchange subExchange, AsyncCallback callback, boolean doneSync, boolean exhaust) {
            removeAggregationStrategyFromExchange(original);

            if (original.getException() != null || subExchange != null && subExchange.getException() != null) {
                // multicast uses error handling on its output processors and they have tried to redeliver
                // so we shall signal back to the other error handlers that we are exhausted and they should not
                // also try to redeliver as we will then do that twice
                original.setProperty(Exchange.REDELIVERY_EXHAUSTED, exhaust);
            }

            // NOTE: we cannot do result.copyFrom(subExchange) to copy the subExchange in the result
            // beware the subExchange has been tampered with (eg the message body has been read)
            // and is not the original content anymore. So we must return the original
            if (subExchange != null) {
                ExchangeHelper.copyResults(original, subExchange);
            }

            // signal the callback
            callback.done(doneSync);
        }

        /**
         * Strategies live in a map property keyed by the emitter instance, so only this emitter's
         * entry is removed; an absent map is ignored.
         */
        protected void removeAggregationStrategyFromExchange(Exchange original) {
            // remove the strategy when we are done processing the original exchange
            Map<?, ?> property = original.getProperty(Exchange.AGGREGATION_STRATEGY, Map.class);
            Map<Object, AggregationStrategy> map = CastUtils.cast(property);
            if (map == null) {
                return;
            }
            map.remove(this);
        }
        
        // Implementation methods
        // -------------------------------------------------------------------------

        protected synchronized void doAggregate(AggregationStrategy strategy,
                                                AtomicExchange result, Exchange exchange) {
            // Synchronized on the emitter so that concurrent completions aggregate one at a time.
            // With no strategy the result holder is left untouched; on the first call the old
            // exchange is null, and the strategy's return value replaces the held result.
            if (strategy != null) {
                Exchange oldExchange = result.get();
                ExchangeHelper.prepareAggregation(oldExchange, exchange);
                result.set(strategy.aggregate(oldExchange, exchange));
            }
        }
        
        /**
         * Looks up a strategy registered for this emitter on the exchange. For example, a map that
         * holds only another emitter's entry yields null here, and the default strategy is used.
         */
        protected AggregationStrategy getAggregationStrategyForExchange(Exchange exchange) {
            AggregationStrategy answer = null;
            if (exchange != null) {
                Map<?, ?> map = exchange.getProperty(Exchange.AGGREGATION_STRATEGY, Map.class);
                Map<Object, AggregationStrategy> multicastMap = CastUtils.cast(map);
                if (multicastMap != null) {
                    answer = multicastMap.get(this);
                }
            }
            if (answer == null) {
                // fallback to use the default strategy
                answer = getAggregationStrategy();
            }
            return answer;
        }

	}
}
