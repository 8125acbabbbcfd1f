/*
 * Creates ActiveMQ-backed consumers and producers for the Driver interface by passing the
 * arguments straight to the ActiveMQ implementation classes, keeping no state between calls.
 */
package com.calvatro.mq;

import com.calvatro.mq.activemq.ActiveMqConsumerImpl;
import com.calvatro.mq.activemq.ActiveMqProducerImpl;
import com.calvatro.mq.common.message.Destination;
import com.calvatro.mq.consumer.Consumer;
import com.calvatro.mq.consumer.ConsumerConfig;
import com.calvatro.mq.producer.Producer;
import com.calvatro.mq.producer.ProducerConfig;

public class ActiveMqDriver implements Driver {
	/**
	 * Each call builds a new, unstarted consumer; the caller must set its listener and then call
	 * start.
	 */
	public Consumer createConsumer(Destination dest, String consumerId, ConsumerConfig consumerConfig) {
		return new ActiveMqConsumerImpl(dest, consumerId, consumerConfig);
	}

	public Producer createProducer(Destination destination, ProducerConfig producerConfig) {
		return new ActiveMqProducerImpl(destination, producerConfig);
	}
}
