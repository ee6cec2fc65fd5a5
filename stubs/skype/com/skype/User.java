// A plain stand-in for the Skype desktop client's Java API, used because the client can't be had here.
package com.skype;

/** A user of the client; users are equal by id. */
public class User {
    private final String id;

    User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getFullName() throws SkypeException {
        return Skype.fullName(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof User && ((User) other).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
