/*
 * Pairs a response code with a readable message for logs. Only code 0 counts as success, so codes
 * such as 3 or -1005 both report isFailure.
 */
package com.evtetec.glendale.launchpadframework.iap.purchasing;

/**
 * The outcome of an IabHelper operation: a billing service response code, or one of the helper's
 * own negative codes, with a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + mMessage + " (response " + mResponse + ")"; }
}
