/*
 * Whether a consumer acknowledges messages itself or they are acknowledged automatically.
 */
package com.calvatro.mq.common.consumer;

public enum ConsumerType {
    CLIENT_ACKNOWLEDGE, AUTO_ACKNOWLEDGE
}
