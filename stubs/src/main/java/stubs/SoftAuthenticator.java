/*
 * Stand-in for a phone's platform authenticator (no device here), shared by the OPPO and Huawei
 * FIDO2 stand-ins: it makes real WebAuthn answers from the request. A registration creates a
 * P-256 key pair and a random credential id and returns the clientDataJSON and a "none"
 * attestation object (CBOR, with the COSE public key); an authentication signs authenticatorData
 * and the clientDataJSON hash with the credential's key. Credentials live in memory.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftAuthenticator {
    /** This authenticator model's AAGUID. */
    public static final byte[] AAGUID = Arrays.copyOf(sha256("authncenter soft authenticator".getBytes(StandardCharsets.UTF_8)), 16);

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Credential> CREDENTIALS = new ConcurrentHashMap<>();

    private static final class Credential {
        final String rpId;
        final byte[] userHandle;
        final KeyPair keys;
        int signCount;

        Credential(String rpId, byte[] userHandle, KeyPair keys) {
            this.rpId = rpId;
            this.userHandle = userHandle;
            this.keys = keys;
        }
    }

    /** What a registration or an authentication answers; the fields that do not apply are null. */
    public static final class Result {
        public byte[] credentialId;
        public byte[] clientDataJson;
        public byte[] attestationObject;
        public byte[] authenticatorData;
        public byte[] signature;
        public byte[] userHandle;
    }

    private SoftAuthenticator() {
    }

    /** A new credential for rpId, or null when one of the excluded ids is registered there already. */
    public static Result register(String rpId, byte[] userId, byte[] challenge, List<byte[]> excluded) {
        for (byte[] id : excluded) {
            Credential known = CREDENTIALS.get(b64url(id));
            if (known != null && known.rpId.equals(rpId)) {
                return null;
            }
        }
        Result result = new Result();
        result.credentialId = new byte[32];
        RANDOM.nextBytes(result.credentialId);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keys = generator.generateKeyPair();
            CREDENTIALS.put(b64url(result.credentialId), new Credential(rpId, userId, keys));

            ECPublicKey publicKey = (ECPublicKey) keys.getPublic();
            ByteArrayOutputStream coseKey = new ByteArrayOutputStream();
            cbor(coseKey, 5, 5);
            cborInt(coseKey, 1); cborInt(coseKey, 2);    // kty: EC2
            cborInt(coseKey, 3); cborInt(coseKey, -7);   // alg: ES256
            cborInt(coseKey, -1); cborInt(coseKey, 1);   // crv: P-256
            cborInt(coseKey, -2); cborBytes(coseKey, unsigned32(publicKey.getW().getAffineX()));
            cborInt(coseKey, -3); cborBytes(coseKey, unsigned32(publicKey.getW().getAffineY()));

            ByteArrayOutputStream authData = new ByteArrayOutputStream();
            authData.writeBytes(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
            authData.write(0x45);                        // user present, user verified, attested data
            authData.writeBytes(new byte[4]);                 // sign count 0
            authData.writeBytes(AAGUID);
            authData.write(result.credentialId.length >> 8);
            authData.write(result.credentialId.length & 0xff);
            authData.writeBytes(result.credentialId);
            authData.writeBytes(coseKey.toByteArray());

            ByteArrayOutputStream attestation = new ByteArrayOutputStream();
            cbor(attestation, 5, 3);
            cborText(attestation, "fmt"); cborText(attestation, "none");
            cborText(attestation, "attStmt"); cbor(attestation, 5, 0);
            cborText(attestation, "authData"); cborBytes(attestation, authData.toByteArray());
            result.attestationObject = attestation.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        result.clientDataJson = clientData("webauthn.create", challenge, rpId);
        return result;
    }

    /**
     * An assertion by a credential of rpId: the first allowed one that is registered there, or any
     * of rpId's when none is named. Null when there is none.
     */
    public static Result authenticate(String rpId, byte[] challenge, List<byte[]> allowed) {
        byte[] credentialId = null;
        Credential credential = null;
        for (Map.Entry<String, Credential> entry : CREDENTIALS.entrySet()) {
            boolean named = allowed.isEmpty();
            for (byte[] id : allowed) {
                named |= b64url(id).equals(entry.getKey());
            }
            if (named && entry.getValue().rpId.equals(rpId)) {
                credentialId = Base64.getUrlDecoder().decode(entry.getKey());
                credential = entry.getValue();
                break;
            }
        }
        if (credential == null) {
            return null;
        }
        Result result = new Result();
        result.credentialId = credentialId;
        result.userHandle = credential.userHandle;
        result.clientDataJson = clientData("webauthn.get", challenge, rpId);
        int count = ++credential.signCount;
        ByteArrayOutputStream authData = new ByteArrayOutputStream();
        authData.writeBytes(sha256(rpId.getBytes(StandardCharsets.UTF_8)));
        authData.write(0x05);                            // user present, user verified
        authData.writeBytes(new byte[]{(byte) (count >> 24), (byte) (count >> 16), (byte) (count >> 8), (byte) count});
        result.authenticatorData = authData.toByteArray();
        try {
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(credential.keys.getPrivate());
            signer.update(result.authenticatorData);
            signer.update(sha256(result.clientDataJson));
            result.signature = signer.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    public static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] clientData(String type, byte[] challenge, String rpId) {
        return ("{\"type\":\"" + type + "\",\"challenge\":\"" + b64url(challenge)
                + "\",\"origin\":\"https://" + rpId + "\",\"crossOrigin\":false}").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unsigned32(BigInteger value) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(raw.length, 32);
        System.arraycopy(raw, raw.length - n, out, 32 - n, n);
        return out;
    }

    /** A CBOR head: major type and argument (below 65536 here). */
    private static void cbor(ByteArrayOutputStream out, int major, int value) {
        if (value < 24) {
            out.write(major << 5 | value);
        } else if (value < 256) {
            out.write(major << 5 | 24);
            out.write(value);
        } else {
            out.write(major << 5 | 25);
            out.write(value >> 8);
            out.write(value & 0xff);
        }
    }

    private static void cborInt(ByteArrayOutputStream out, int value) {
        cbor(out, value < 0 ? 1 : 0, value < 0 ? -1 - value : value);
    }

    private static void cborBytes(ByteArrayOutputStream out, byte[] bytes) {
        cbor(out, 2, bytes.length);
        out.writeBytes(bytes);
    }

    private static void cborText(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        cbor(out, 3, bytes.length);
        out.writeBytes(bytes);
    }
}
