/*
 * Stand-in for Huawei's HMS FIDO2 (com.huawei.hms.support.api.fido.fido2, not served by any
 * registry): the relying party's authenticator criteria.
 */
package com.huawei.hms.support.api.fido.fido2;

public class AuthenticatorSelectionCriteria {
    public final Attachment attachment;
    public final Boolean requireResidentKey;
    public final UserVerificationRequirement userVerification;

    public AuthenticatorSelectionCriteria(Attachment attachment, Boolean requireResidentKey,
                                          UserVerificationRequirement userVerification) {
        this.attachment = attachment;
        this.requireResidentKey = requireResidentKey;
        this.userVerification = userVerification;
    }
}
