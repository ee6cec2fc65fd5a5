// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** A call listener that does nothing. */
public class CallAdapter implements CallListener {
    @Override
    public void callReceived(Call call) throws SkypeException {
    }

    @Override
    public void callMaked(Call call) throws SkypeException {
    }
}
