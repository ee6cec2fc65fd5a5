// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** Hears the status changes of one call. */
public interface CallStatusChangedListener {
    void statusChanged(Call.Status status) throws SkypeException;
}
