/*
 * Runs one embedded ActiveMQ broker for the whole class and publishes its address as the
 * omq.activemq.address system property, which OmqConfigUtil.getProperty prefers over
 * omq.properties. Each test builds consumers and producers only through the Driver interface,
 * collects deliveries in a blocking queue and polls it with a timeout, so a lost message fails the
 * test instead of hanging it. The tests cover content, type, properties and ids over sync and
 * async sends, type filtering, client acknowledgement with resend requests, a durable
 * subscription, and a consumer id that is already taken. Each test uses its own namespace, so
 * messages never cross between tests.
 */
package com.calvatro.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvatro.mq.activemq.ActiveMqUtils;
import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;
import com.calvatro.mq.common.consumer.MessageFilter.FilterType;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.message.Message;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.MessageListener;
import com.calvatro.mq.consumer.NeedResendException;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.producer.SendMode;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQTopic;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveMqDriverTest {
    private static BrokerService broker;
    /**
     * JUnit makes a new test instance per test method, so each test gets its own driver.
     */
    private final Driver driver = new ActiveMqDriver();

    @BeforeClass
    public static void startBroker() throws Exception {
        broker = new BrokerService();
        // Messages and subscriptions live only in memory, so nothing carries over between runs.
        broker.setPersistent(false);
        // No JMX, so no management port is opened.
        broker.setUseJmx(false);
        // Port 0 lets the operating system pick a free port, so runs do not clash with other
        // brokers.
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        // The publishable connect string holds the port actually bound after start; it must be set
        // before any test creates a consumer or producer.
        System.setProperty("omq.activemq.address", broker.getTransportConnectors().get(0).getPublishableConnectString());
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        broker.stop();
    }

    /**
     * Applies the type and filter to a fresh config and sets the listener before start, the order
     * every test here follows.
     */
    private Consumer consumer(Destination dest, String id, ConsumerType type, MessageFilter filter, MessageListener listener) {
        ConsumerConfig config = new ConsumerConfig();
        config.setConsumerType(type);
        config.setMessageFilter(filter);
        Consumer consumer = driver.createConsumer(dest, id, config);
        consumer.setListener(listener);
        consumer.start();
        return consumer;
    }

    private Consumer consumer(Destination dest, String id, BlockingQueue<Message> received) {
        // received::add never throws, so this listener never asks for a resend.
        return consumer(dest, id, ConsumerType.AUTO_ACKNOWLEDGE, new MessageFilter(FilterType.AllMatch), received::add);
    }

    /**
     * Uses a fresh producer per message in the default sync mode, with null properties and no
     * producer ack, and closes it afterwards.
     */
    private void send(Destination dest, String content, String type) throws Exception {
        Producer producer = driver.createProducer(dest, new ProducerConfig());
        producer.sendMessage(content, null, type, ProtocolType.JSON, false);
        producer.close();
    }

    /**
     * Waits at most the given seconds and fails with a message rather than blocking forever.
     */
    private static Message next(BlockingQueue<Message> received, long seconds) throws InterruptedException {
        Message message = received.poll(seconds, TimeUnit.SECONDS);
        assertNotNull("no message arrived", message);
        return message;
    }

    @Test
    public void publishesAndReceivesContentTypePropertiesAndId() throws Exception {
        Destination dest = new Destination("publish", "topic");
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        Consumer consumer = consumer(dest, "c", received);
        ProducerConfig async = new ProducerConfig();
        async.setMode(SendMode.ASYNC_MODE);
        Producer syncProducer = driver.createProducer(dest, new ProducerConfig());
        Producer asyncProducer = driver.createProducer(dest, async);
        // The Map {qty=2} is expected to arrive as the JSON text {"qty":2}, and the String pear as
        // "pear" with quotes.
        syncProducer.sendMessage(Collections.singletonMap("qty", 2), Collections.singletonMap("k", "v"), "order", ProtocolType.JSON, false);
        asyncProducer.sendMessage("pear", Collections.singletonMap("from", "shop"), "refund", ProtocolType.JSON, false);

        // The test relies on arrival in send order: the sync send has returned before the async
        // send starts.
        Message first = next(received, 5);
        Message second = next(received, 5);
        assertEquals("order", first.getMessageType());
        assertEquals("{\"qty\":2}", first.getContent());
        assertEquals(Collections.singletonMap("k", "v"), first.getProperties());
        assertEquals("refund", second.getMessageType());
        assertEquals("\"pear\"", second.getContent());
        assertEquals(Collections.singletonMap("from", "shop"), second.getProperties());
        // Ids are expected to be JMS message ids, which start with ID:, and to differ per message.
        assertTrue(first.getMqMsgId().startsWith("ID:"));
        assertNotEquals(first.getMqMsgId(), second.getMqMsgId());
        syncProducer.close();
        asyncProducer.close();
        consumer.close();
    }

    @Test
    public void filtersByMessageType() throws Exception {
        Destination dest = new Destination("filter", "topic");
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        // The type it's contains a single quote, which checks that such a type still matches the
        // filter.
        Consumer consumer = consumer(dest, "c", ConsumerType.AUTO_ACKNOWLEDGE, new MessageFilter(FilterType.InSet, "order", "it's"), received::add);
        // refund is sent first, so if the filter let it through, the first poll below would return
        // "skipped" and fail.
        send(dest, "skipped", "refund");
        send(dest, "quoted", "it's");
        send(dest, "kept", "order");

        assertEquals("\"quoted\"", next(received, 5).getContent());
        assertEquals("\"kept\"", next(received, 5).getContent());
        consumer.close();

        ConsumerConfig config = new ConsumerConfig();
        config.setMessageFilter(new MessageFilter(FilterType.InSet));
        // An InSet filter with no types is expected to give the same subscribe expression as
        // AllMatch.
        assertEquals("", ActiveMqUtils.getSubscribeExpression(config));
        config.setMessageFilter(new MessageFilter(FilterType.AllMatch));
        assertEquals("", ActiveMqUtils.getSubscribeExpression(config));
    }

    @Test
    public void clientAcknowledgeResendsOnRequestOnly() throws Exception {
        Destination dest = new Destination("ack", "topic");
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        AtomicInteger deliveries = new AtomicInteger();
        // Throws NeedResendException on the first delivery and BackoutMessageException on the
        // second, then returns normally, so the same message is expected three times.
        Consumer consumer = consumer(dest, "c", ConsumerType.CLIENT_ACKNOWLEDGE, new MessageFilter(FilterType.AllMatch), message -> {
            received.add(message);
            int delivery = deliveries.incrementAndGet();
            if (delivery == 1) {
                throw new NeedResendException();
            }
            if (delivery == 2) {
                throw new BackoutMessageException();
            }
        });
        send(dest, "first", "order");
        for (int i = 0; i < 3; i++) {
            assertEquals("\"first\"", next(received, 10).getContent());
        }
        // The acknowledgement follows the listener's return: wait for the broker to count it.
        org.apache.activemq.broker.region.Destination topic = broker.getDestination(new ActiveMQTopic(dest.getAssembleName()));
        // Polls up to 50 times at 100 ms, about 5 seconds, and stops early once the dequeue count
        // leaves zero; it does not fail if the count never changes.
        for (int i = 0; i < 50 && topic.getDestinationStatistics().getDequeues().getCount() == 0; i++) {
            Thread.sleep(100);
        }

        // If the acknowledged first message came back after restart, next would return it and the
        // assert on "second" would fail.
        consumer.restart();
        send(dest, "second", "order");
        assertEquals("\"second\"", next(received, 5).getContent());
        consumer.close();
    }

    @Test
    public void durableSubscriptionKeepsMessagesWhileClosed() throws Exception {
        Destination dest = new Destination("durable", "topic");
        BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
        // Subscribing once under id c and then closing is expected to keep a durable subscription
        // that holds the next message until c subscribes again.
        consumer(dest, "c", received).close();
        send(dest, "while closed", "order");

        Consumer consumer = consumer(dest, "c", received);
        assertEquals("\"while closed\"", next(received, 5).getContent());
        consumer.close();
    }

    @Test
    public void consumerWithTakenIdConnectsOnceItIsFree() throws Exception {
        Destination dest = new Destination("taken", "topic");
        BlockingQueue<Message> firstReceived = new LinkedBlockingQueue<Message>();
        BlockingQueue<Message> secondReceived = new LinkedBlockingQueue<Message>();
        Consumer first = consumer(dest, "c", firstReceived);
        // Same id as first, so this consumer is expected to be refused while first holds the id.
        Consumer second = consumer(dest, "c", secondReceived);
        // The refused connection is closed at once; the broker itself drops it only after 2 seconds.
        java.util.Collection<?> connections = broker.getTransportConnectors().get(0).getConnections();
        // Allows up to 10 polls at 100 ms, about 1 second, for the refused connection to
        // disappear.
        for (int i = 0; i < 10 && connections.size() > 1; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, connections.size());
        send(dest, "to first", "order");
        assertEquals("\"to first\"", next(firstReceived, 5).getContent());
        // The refused consumer must get nothing within 1 second.
        assertNull(secondReceived.poll(1, TimeUnit.SECONDS));

        first.close();
        send(dest, "to second", "order");
        // The 15-second wait gives the second consumer time to connect after first frees the id.
        assertEquals("\"to second\"", next(secondReceived, 15).getContent());
        second.close();
    }
}
