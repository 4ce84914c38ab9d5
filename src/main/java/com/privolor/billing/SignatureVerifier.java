/*
 * Checks a purchase's signature in three steps. verify rejects empty input, parsePublicKey turns a
 * Base64 X.509 RSA key into a PublicKey, and verifySignature checks a Base64 SHA1withRSA signature
 * over the signed data. A malformed signature or unusable key yields false, an invalid key spec
 * raises IOException, and a missing algorithm becomes a RuntimeException.
 */
package com.privolor.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static boolean verify(String publicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null as empty. For example, an empty signature returns false
        // before the key is decoded.
        if ((!TextUtils.isEmpty(signedData)) && (!TextUtils.isEmpty(publicKey)) && (!TextUtils.isEmpty(signature)))
            return verifySignature(parsePublicKey(publicKey), signedData, signature);
        return false;
    }

    public static PublicKey parsePublicKey(String base64PubKey) throws IOException {
        try {
            // Flag 0 is Base64.DEFAULT.
            byte[] decodedKey = Base64.decode(base64PubKey, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String s = "Invalid key specification: " + e;
            throw new IOException(s);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] sig;
        try {
            sig = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on bad input, which counts here as a
            // failed verification.
            return false;
        }
        boolean verified;
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so these bytes must match the bytes that
            // were signed.
            signatureAlgorithm.update(signedData.getBytes());
            verified = signatureAlgorithm.verify(sig);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
        return verified;
    }
}
