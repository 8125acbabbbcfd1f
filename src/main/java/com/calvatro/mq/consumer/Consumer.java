/*
 * Lifecycle of a subscriber (set a listener, start, close or restart), plus its destination and
 * addresses.
 */
package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Destination;

import java.net.InetSocketAddress;

public interface Consumer {
    void start();

    void setListener(MessageListener listener);

    void close();

    void restart();

    Destination getDest();

    String getRemoteAddress();

    InetSocketAddress getConsumerAddress();
}
