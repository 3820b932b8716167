/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the user a credential is registered for.
 */
package com.osec.fido2sdk.parameter;

public class User {
    public final byte[] id;
    public final String displayName;
    public final String name;

    public User(byte[] id, String displayName, String name) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
    }
}
