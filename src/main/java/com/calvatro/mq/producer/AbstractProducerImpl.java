/*
 * Base for Producer implementations that stores the destination and config given at creation, for
 * subclasses to use.
 */
package com.calvatro.mq.producer;

import com.calvatro.mq.common.message.Destination;

public abstract class AbstractProducerImpl implements Producer {
    protected Destination destination;
    protected ProducerConfig producerConfig;

    public AbstractProducerImpl(Destination destination, ProducerConfig producerConfig) {
        this.destination = destination;
        this.producerConfig = producerConfig;
    }
}
