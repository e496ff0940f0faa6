/*
 * Stand-in for QQ's SDK, which no registry here serves: the error that a login hands to onError.
 */
package com.tencent.tauth;

/**
 * Has no fields in this stub, unlike QQ's SDK, whose UiError carries errorCode, errorMessage and
 * errorDetail.
 */
public class UiError {
}
