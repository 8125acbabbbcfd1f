/*
 * Counts the order arguments first so the latch knows how many deliveries to expect. It starts a
 * consumer filtered to type order before the producer sends anything. It then waits at most five
 * seconds and closes the producer, the consumer and the broker, in that order.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.properties.OmqConfigUtil;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts a broker at omq.activemq.address, sends each argument written type=content and prints
 * the messages of type "order" that a consumer receives.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            // With the defaults, two of the three messages are orders.
            args = new String[] {"order=apple", "refund=pear", "order=plum"};
        }
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // No default is given, so the address has to come from a system property or from
        // omq.properties.
        broker.addConnector(OmqConfigUtil.getProperty("omq.activemq.address", null));
        broker.start();

        int orders = 0;
        for (String arg : args) {
            if (arg.startsWith("order=")) {
                orders++;
            }
        }
        // The count equals the number of order= arguments, e.g. 2 for the defaults.
        final CountDownLatch received = new CountDownLatch(orders);
        Driver driver = new ActiveMqDriver();
        Destination dest = new Destination("example", "shop");
        ConsumerConfig consumerConfig = new ConsumerConfig();
        consumerConfig.setMessageFilter(new MessageFilter(MessageFilter.FilterType.InSet, "order"));
        Consumer consumer = driver.createConsumer(dest, "printer", consumerConfig);
        consumer.setListener(message -> {
            System.out.println(message.getMessageType() + " " + message.getProperties() + " "
                    + message.getContent() + " " + message.getMqMsgId());
            received.countDown();
        });
        // Started before any message is sent.
        consumer.start();

        Producer producer = driver.createProducer(dest, new ProducerConfig());
        for (int i = 0; i < args.length; i++) {
            // A limit of 2 keeps any later = in the content, so order=a=b gives type order and
            // content a=b; an argument without = yields one element, and pair[1] throws
            // ArrayIndexOutOfBoundsException.
            String[] pair = args[i].split("=", 2);
            // The index property carries the argument's position as text, e.g. "0" for the first.
            producer.sendMessage(pair[1], Collections.singletonMap("index", String.valueOf(i)), pair[0], ProtocolType.JSON, false);
        }
        // The await result is ignored, so shutdown goes ahead after five seconds even if some
        // orders never arrived.
        received.await(5, TimeUnit.SECONDS);
        producer.close();
        consumer.close();
        broker.stop();
    }
}
