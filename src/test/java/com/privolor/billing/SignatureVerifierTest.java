/*
 * Checks SignatureVerifier.verify against a key pair made fresh in the test. The data is signed
 * with SHA1withRSA using the private key, and the Base64 public key and signature are passed in.
 * verify must accept the exact data and signature. It must return false, without throwing, for
 * changed data, an undecodable signature and an empty one.
 */
package com.privolor.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignatureVerifierTest {

    @Test
    public void acceptsOnlyAPurchaseSignedWithTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives the public key's standard encoded form, and NO_WRAP keeps the Base64 on
        // one line.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"premium_unlimited_version\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // getBytes uses the platform's default charset, so the signed bytes are those of this
        // JVM's encoding.
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(SignatureVerifier.verify(publicKey, data, signature));
        // A single changed word in the data must make the same signature fail.
        assertFalse(SignatureVerifier.verify(publicKey, data.replace("premium", "free"), signature));
        assertFalse(SignatureVerifier.verify(publicKey, data, "not base64 !"));
        // An exception here would fail the test, so verify must turn bad input into false.
        assertFalse(SignatureVerifier.verify(publicKey, data, ""));
    }
}
