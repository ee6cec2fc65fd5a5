// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** The signed-in user. */
public class Profile extends User {

    Profile(String id) {
        super(id);
    }
}
