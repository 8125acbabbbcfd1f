/*
 * Builds the message object a producer sends from the caller's content, properties and type.
 */
package com.calvatro.mq.common;

import com.calvatro.mq.common.inner.message.MqMessage;
import com.calvatro.mq.common.protocol.json.JsonBinder;
import com.calvatro.mq.producer.ProducerConfig;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class MqUtils {
    /**
     * Encodes the content by its protocol; a protocol other than JSON throws.
     */
    public static MqMessage generateMqMessage(Object content, Map<String, String> properties, String messageType, ProtocolType protocolType, ProducerConfig producerConfig) throws UnsupportedEncodingException {
        if (protocolType != ProtocolType.JSON) {
            throw new UnsupportedEncodingException("unsupported protocol type: " + protocolType);
        }
        MqMessage mqMessage = new MqMessage();
        // Content is stored as JSON text, so a Map {qty=2} becomes {"qty":2} and the String pear
        // becomes "pear" with its quotes; a value Jackson cannot write surfaces as
        // IllegalArgumentException.
        mqMessage.setContent(JsonBinder.getNonEmptyBinder().toJson(content));
        mqMessage.setProperties(properties);
        mqMessage.setMessageType(messageType);
        // The message id is left unset here.
        return mqMessage;
    }
}
