/*
 * Subscribes to a topic as a JMS durable subscriber and turns each incoming text message from JSON
 * into an MqMessage for the caller's listener. In client-acknowledge mode it either acknowledges
 * or recovers each message. setListener must run before start, because tryStart attaches whatever
 * listener is stored at that moment. start connects at once, and if the broker reports the client
 * ID as already connected, it retries every ten seconds on a shared scheduler. tryStart fills the
 * connection, session and consumer fields, close releases them, and restart runs close and then
 * start.
 */
package com.calvatro.mq.activemq;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.consumer.BackoutMessageException;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.consumer.NeedResendException;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.InvalidClientIDException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMqConsumerImpl implements Consumer {
    /**
     * Separates the namespace from the consumer id in the broker-side client ID and subscription
     * name.
     */
    private static final String CONSUMER_ID_DELIMETER = "%";
    private Logger logger = LoggerFactory.getLogger(getClass());
    private static long RETRY_INTERVAL_IN_SECONDS = 10;
    private Destination dest;
    private String consumerId;
    private ConsumerConfig config;
    private Session session;
    private MessageConsumer consumer;
    private Connection connection;
    private MessageListener listener;

    /**
     * A single scheduler with two threads, shared by every consumer instance, runs all delayed
     * start retries.
     */
    private static ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(2);

    public ActiveMqConsumerImpl(Destination dest, String consumerId, ConsumerConfig config) {
        this.dest = dest;
        this.consumerId = consumerId;
        this.config = config;
    }



    /**
     * The cast assumes a TextMessage, so any other message type fails and is rethrown wrapped in a
     * RuntimeException. The JMS message ID overwrites whatever id the JSON carried.
     */
    public static MqMessage getMqMessage(javax.jms.Message message) {
        try {
            TextMessage textMessage = (TextMessage)message;
            JsonBinder jsonBinder = JsonBinder.getNonEmptyBinder();
            MqMessage mqMessage = jsonBinder.fromJson(textMessage.getText(),MqMessage.class);
            mqMessage.setMqMsgId(message.getJMSMessageID());
            return mqMessage;
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns right away when the first attempt fails; the subscription then comes up later on a
     * scheduler thread.
     */
    public void start() {
        if (tryStart()) {
            return;
        }

        tryStartLater();
    }

    /**
     * Each run that fails schedules the next one, so retries continue every
     * RETRY_INTERVAL_IN_SECONDS until tryStart returns true.
     */
    private void tryStartLater() {
        threadPoolExecutor.schedule(new Callable<Object>() {public Object call()
                throws Exception
        {
            if (!tryStart()) {
                tryStartLater();

            }
            return null;
        }
        }
                , RETRY_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * For example, namespace "orders" and consumerId "billing" give "orders%billing". The same
     * value serves as the client ID and the durable subscription name, so the broker keeps
     * undelivered messages under it between connections.
     */
    private String getRealConsumerId() {
        return dest.getNamespace() + CONSUMER_ID_DELIMETER + consumerId;
    }

    /**
     * Returns false only when the broker rejects the client ID as already connected. Any other
     * failure is thrown as a RuntimeException rather than retried.
     */
    private boolean tryStart() {
        boolean result = false;
        try {
            try {
                ConnectionFactory connectionFactory = ActiveMqUtils.getConnectionFactory();
                connection = connectionFactory.createConnection();
                connection.setClientID(getRealConsumerId());
            } catch (InvalidClientIDException e) {
                // Another live connection holds this client ID, so the new connection is closed
                // and the caller retries later.
                if (StringUtils.contains(e.getMessage(), "already connected")) {
                    if (logger.isInfoEnabled()) {
                        logger.info("try to connect again after " + RETRY_INTERVAL_IN_SECONDS + " seconds, because: " + e.getMessage());
                    }
                    try {
                        connection.close();
                    } catch (Exception closeFailure) {
                    }
                    return result;
                }
                throw e;
            }
            // Messages flow only after start; the listener attached below receives them from then
            // on.
            connection.start();
            int acknowledgeMode;

            // Every consumer type other than CLIENT_ACKNOWLEDGE falls back to automatic
            // acknowledgement.
            if (config.getConsumerType().equals(ConsumerType.CLIENT_ACKNOWLEDGE)) {
                acknowledgeMode = Session.CLIENT_ACKNOWLEDGE;
            } else {
                acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
            }

            session = connection.createSession(false, acknowledgeMode);
            Topic topic = session.createTopic(dest.getAssembleName());
            // The selector from ActiveMqUtils restricts delivery by the messageType property; an
            // empty selector receives everything. Passing false for noLocal also delivers messages
            // published on this same connection.
            consumer = session.createDurableSubscriber(topic, getRealConsumerId(), ActiveMqUtils.getSubscribeExpression(config), false);
            consumer.setMessageListener(listener);
            result = true;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Wraps the application listener in a JMS listener that decodes the message and settles it
     * according to the acknowledge mode.
     */
    public void setListener(final com.calvatro.mq.consumer.MessageListener messagelistener) {
        this.listener = new MessageListener() {
            public void onMessage(Message message) {
                try {
                    com.calvatro.mq.common.message.Message targetMessage = getMqMessage(message);
                    boolean needResend = false;
                    // Both BackoutMessageException and NeedResendException mark the message for
                    // redelivery; any other exception escapes onMessage wrapped in a
                    // RuntimeException.
                    try {
                        messagelistener.onMessage(targetMessage);
                    } catch (BackoutMessageException e) {
                        needResend = true;
                    } catch (NeedResendException e) {
                        needResend = true;
                    }
                    // Acknowledging or recovering applies only in client-acknowledge mode. Recover
                    // makes the session redeliver its unacknowledged messages, while acknowledge
                    // confirms them.
                    if (ObjectUtils.equals(config.getConsumerType(), ConsumerType.CLIENT_ACKNOWLEDGE)) {
                        if (needResend) {
                            session.recover();
                        } else {
                            message.acknowledge();
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Closes in reverse order of creation and ignores each failure, so one bad close does not
     * block the rest.
     */
    public void close() {
        if (consumer != null)
            try {
                consumer.close();
            } catch (Exception e) {
            }
        if (session != null)
            try {
                session.close();
            } catch (Exception e) {
            }
        if (connection != null)
            try {
                connection.close();
            } catch (Exception e) {
            }
    }

    /**
     * No address is reported for this transport.
     */
    public String getRemoteAddress() {
        return null;
    }

    public InetSocketAddress getConsumerAddress() {
        return null;
    }

    public void restart() {
        close();
        start();
    }

    public Destination getDest() {
        return dest;
    }
}
