/*
 * Publishes messages to a topic through ActiveMQ. The constructor opens a connection, session and
 * persistent producer once, and every send reuses them. Each message body is JSON built by
 * ActiveMqUtils. The messageType string property lets consumer selectors filter by type. close
 * shuts down the session and connection.
 */
package com.calvatro.mq.activemq;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.producer.AbstractProducerImpl;
import com.calvatro.mq.producer.ProducerConfig;
import com.calvatro.mq.producer.SendMode;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;

public class ActiveMqProducerImpl extends AbstractProducerImpl {
    private Connection connection;
    private Session session;
    private Topic topic;
    private MessageProducer producer;

    /**
     * Construction connects to the broker immediately, so a failing or unreachable broker surfaces
     * here as a RuntimeException.
     */
    public ActiveMqProducerImpl(Destination destination,ProducerConfig producerConfig){
        super(destination,producerConfig);
        try {
            ConnectionFactory connectionFactory = ActiveMqUtils.getConnectionFactory();
            connection = connectionFactory.createConnection();
            // The ActiveMQ-specific async flag is set only for ASYNC_MODE. The cast ties this
            // producer to ActiveMQ connections.
            boolean useAsyncSend =  producerConfig.getMode() == SendMode.ASYNC_MODE;
            ((ActiveMQConnection)connection).setUseAsyncSend(useAsyncSend);
            connection.start();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            topic = session.createTopic(destination.getAssembleName());
            producer = session.createProducer(topic);
            // Persistent delivery keeps messages stored at the broker until the durable
            // subscribers receive them.
            producer.setDeliveryMode(DeliveryMode.PERSISTENT);
        }catch(Exception e){
            // Releases a connection that was opened before the failure, then rethrows the original
            // error.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception closeFailure) {
                }
            }
            throw new RuntimeException(e);
        }
    }

    public String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException {
        try {
            // The body is the MqMessage serialized to JSON, which the consumer parses back with
            // the same binder type.
            String message = ActiveMqUtils.getMessageBody(content,properties,messageType,protocolType,this.producerConfig);
            TextMessage textMessage = session.createTextMessage(message);
            // Consumer selectors built by ActiveMqUtils.buildSelector match on this exact property
            // name.
            textMessage.setStringProperty("messageType",messageType);
            producer.send(textMessage);
            // No message ID is returned for this transport.
            return null;
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * The session is closed before its connection; a failure in either is rethrown wrapped.
     */
    public void close(){
        try {
            session.close();
            connection.close();
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }
}
