/*
 * Stand-in for OPPO's FIDO2 SDK (com.osec.fido2sdk, not served by any registry): the credential a request produced.
 */
package com.osec.fido2sdk;

public class Fido2Response {
    private final Credentials credentials;

    public Fido2Response(Credentials credentials) {
        this.credentials = credentials;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public static class Credentials {
        private final String id;
        private final String response;

        public Credentials(String id, String response) {
            this.id = id;
            this.response = response;
        }

        /** The credential id, unpadded URL-safe Base64. */
        public String getId() {
            return id;
        }

        public String getType() {
            return "public-key";
        }

        /** The authenticator response as a JSON object string, its binary fields in URL-safe Base64. */
        public String getResponse() {
            return response;
        }
    }
}
