/*
 * Checked exception that MessageListener.onMessage may throw.
 */
package com.calvatro.mq.consumer;

public class BackoutMessageException extends Exception {
}
