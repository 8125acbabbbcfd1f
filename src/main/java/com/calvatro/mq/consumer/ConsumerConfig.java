/*
 * Settings passed to Driver.createConsumer, with a default for both fields.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.consumer.ConsumerType;
import com.calvatro.mq.common.consumer.MessageFilter;

public class ConsumerConfig {
    /**
     * Default: acknowledgement is automatic.
     */
    private ConsumerType consumerType = ConsumerType.AUTO_ACKNOWLEDGE;
    /**
     * Default AllMatch filter with no types, taking every message.
     */
    private MessageFilter messageFilter = new MessageFilter(MessageFilter.FilterType.AllMatch);

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
    }

    public MessageFilter getMessageFilter() {
        return messageFilter;
    }

    public void setMessageFilter(MessageFilter messageFilter) {
        this.messageFilter = messageFilter;
    }
}
