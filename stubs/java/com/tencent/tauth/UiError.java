// Stand-in for com.tencent.tauth.UiError, written for this app from its callers: the error handed to
// IUiListener.onError (this stand-in's shares do not fail, so it is never made).
package com.tencent.tauth;

public class UiError {
}
