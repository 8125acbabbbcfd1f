/*
 * Producer settings; the send mode defaults to synchronous.
 */
package com.calvatro.mq.producer;

public class ProducerConfig {
    private SendMode mode = SendMode.SYNC_MODE;

    public SendMode getMode() {
        return mode;
    }

    public void setMode(SendMode mode) {
        this.mode = mode;
    }
}
