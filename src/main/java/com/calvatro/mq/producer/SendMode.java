/*
 * Chooses whether a producer sends synchronously or asynchronously.
 */
package com.calvatro.mq.producer;

public enum SendMode {
    SYNC_MODE, ASYNC_MODE
}
