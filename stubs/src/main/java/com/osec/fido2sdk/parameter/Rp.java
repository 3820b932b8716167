/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the relying party of a registration.
 */
package com.osec.fido2sdk.parameter;

public class Rp {
    public final String id;
    public final String name;

    public Rp(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
