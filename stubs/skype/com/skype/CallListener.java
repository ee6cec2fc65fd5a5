// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** Hears the calls the client gets or makes. */
public interface CallListener {
    void callReceived(Call call) throws SkypeException;

    void callMaked(Call call) throws SkypeException;
}
