/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the relying party's authenticator criteria.
 */
package com.osec.fido2sdk.parameter;

public class AuthenticatorSelection {
    public final Attachment attachment;
    public final ResidentKeyRequirement residentKey;
    public final Boolean requireResidentKey;
    public final UserVerificationRequirement userVerification;

    public AuthenticatorSelection(Attachment attachment, ResidentKeyRequirement residentKey,
                                  Boolean requireResidentKey, UserVerificationRequirement userVerification) {
        this.attachment = attachment;
        this.residentKey = residentKey;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
    }
}
