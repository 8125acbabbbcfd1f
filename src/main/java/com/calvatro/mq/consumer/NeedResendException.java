/*
 * Checked exception that MessageListener.onMessage may throw, besides BackoutMessageException.
 */
package com.calvatro.mq.consumer;

public class NeedResendException extends Exception {
}
