/*
 * Sends one message per call and returns a String, declaring SendFailedException for failures;
 * close ends the producer.
 */
package com.calvatro.mq.producer;

import com.calvatro.mq.common.ProtocolType;
import com.calvatro.mq.common.inner.exceptions.SendFailedException;

import java.util.Map;

public interface Producer {
    String sendMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, Boolean isProducerAck) throws SendFailedException;

    void close();
}
