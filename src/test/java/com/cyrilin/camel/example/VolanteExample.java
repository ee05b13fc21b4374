package com.cyrilin.camel.example;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * The README's example: sends each argument through a volante: endpoint that runs GreetingFlow,
 * registered as "greeting" in transform-lookup.properties, and prints the replies.
 */
public class VolanteExample {
    public static void main(String[] args) throws Exception {
        CamelContext context = new DefaultCamelContext();
        context.addRoutes(new RouteBuilder() {
            public void configure() {
                from("direct:greet").to("volante:greeting");
            }
        });
        context.start();
        ProducerTemplate template = context.createProducerTemplate();
        for (String name : args) {
            System.out.println(template.requestBody("direct:greet", name, String.class));
        }
        context.stop();
    }
}
