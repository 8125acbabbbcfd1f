/*
 * Factory for the two endpoints of a destination: consumers, which also take a consumer id and a
 * config, and producers, which take a producer config.
 */
package com.calvatro.mq;

import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

public interface Driver {
    Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig consumerConfig);

    Producer createProducer(Destination destination, ProducerConfig producerConfig);
}
