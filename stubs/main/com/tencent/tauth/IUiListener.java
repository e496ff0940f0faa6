/*
 * Stand-in for QQ's SDK, which no registry here serves: the listener that a login answers.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
