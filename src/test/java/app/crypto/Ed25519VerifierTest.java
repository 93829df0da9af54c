/*
 * Signs fixed bytes with a fresh Ed25519 key and checks that Ed25519Verifier accepts that
 * signature. Flipping one bit in the data or in the signature makes it throw. A 63-byte signature
 * is also refused by the length check before any verification.
 */
package app.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertThrows;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.junit.Test;

public class Ed25519VerifierTest {
  @Test
  public void acceptsAGoodSignatureOnlyOverTheSignedBytes() throws Exception {
    Ed25519PrivateKeyParameters key = new Ed25519PrivateKeyParameters(new SecureRandom());
    byte[] data = "signed bytes".getBytes(UTF_8);
    Ed25519Signer signer = new Ed25519Signer();
    signer.init(true, key);
    signer.update(data, 0, data.length);
    byte[] signature = signer.generateSignature();
    // getEncoded gives the 32-byte raw public key that the verifier's constructor reads from
    // offset 0.
    Ed25519Verifier verifier = new Ed25519Verifier(key.generatePublicKey().getEncoded());

    verifier.verify(signature, data);
    byte[] changedData = data.clone();
    changedData[0] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> verifier.verify(signature, changedData));
    byte[] changedSignature = signature.clone();
    // Byte 10 lies inside the 64-byte signature, so the length check passes and the cryptographic
    // check must fail.
    changedSignature[10] ^= 1;
    assertThrows(GeneralSecurityException.class, () -> verifier.verify(changedSignature, data));
    assertThrows(GeneralSecurityException.class,
        () -> verifier.verify(Arrays.copyOf(signature, 63), data));
  }
}
