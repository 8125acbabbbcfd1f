/*
 * Mutable carrier behind the Message interface: MqUtils fills in the type, properties and encoded
 * content, and the id is set separately.
 */
package com.calvatro.mq.common.inner.message;

import com.calvatro.mq.common.message.Message;

import java.util.Map;

public class MqMessage implements Message {
    private String mqMsgId;
    private String messageType;
    /**
     * May be null, since the test helper sends without properties.
     */
    private Map<String, String> properties;
    /**
     * Already-encoded text, not the original object.
     */
    private String content;

    public String getMqMsgId() {
        return mqMsgId;
    }

    public void setMqMsgId(String mqMsgId) {
        this.mqMsgId = mqMsgId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
