/*
 * Checks that a byte array carries a valid Ed25519 signature from the key embedded below. The
 * manifest fetcher relies on this check before it trusts any update list.
 */
package com.seldevia.SCLauncher.update;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies Ed25519 signatures sent by the update server against the embedded
 * public key (X.509/SubjectPublicKeyInfo, base64 DER).
 */
public final class SignatureVerifier {
    /** DER SubjectPublicKeyInfo, base64 of the server's Ed25519 public key. */
    private static final String PUBLIC_KEY_BASE64 =
            "MCowBQYDK2VwAyEAkL/y0JGQJQBRLDoTrCaxl1Yu3XaiohPx0QV46ARgps4=";

    private SignatureVerifier() { }

    /** True iff {@code signature} is a valid Ed25519 signature of {@code data}. */
    public static boolean verifySignature(byte[] data, byte[] signature) {
        // Null data, a null signature or an empty signature returns false without calling the
        // crypto API.
        if (data == null || signature == null || signature.length == 0) return false;
        try {
            // The key is decoded and parsed on every call, and nothing is cached between
            // verifications.
            byte[] keyBytes = Base64.getDecoder().decode(PUBLIC_KEY_BASE64);
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
