// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** The signed-in user. */
public class Profile {
    private final String id;

    Profile(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFullName() throws SkypeException {
        return Skype.fullName(id);
    }
}
