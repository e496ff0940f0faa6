/*
 * Declares an outcome interface with one success and one failure method, each taking any number of
 * values.
 */
package com.xd.sdk;

/**
 * Outcome of an SDK request. The data is whatever the request hands on, e.g. the reply or a message.
 */
public interface Callback {
    void onSuccess(Object... data);

    void onFailure(Object... data);
}
