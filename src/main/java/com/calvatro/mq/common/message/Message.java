package com.calvatro.mq.common.message;

import java.util.Map;

public interface Message {
    String getMqMsgId();

    String getMessageType();

    Map<String, String> getProperties();

    /**
     * The content as its protocol encoded it, for JSON the JSON text.
     */
    String getContent();
}
