package com.calvatro.mq.consumer;

import com.calvatro.mq.common.message.Message;

/**
 * Throwing NeedResendException or BackoutMessageException asks for the message to be sent again.
 */
public interface MessageListener {
    void onMessage(Message message) throws NeedResendException, BackoutMessageException;
}
