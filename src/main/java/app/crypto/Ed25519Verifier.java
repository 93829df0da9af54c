package app.crypto;

import java.security.GeneralSecurityException;
import java.security.SignatureException;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Checks Ed25519 signatures against a raw 32-byte public key. */
public final class Ed25519Verifier {
    private final Ed25519PublicKeyParameters publicKey;

    public Ed25519Verifier(byte[] rawPublicKey) {
        this.publicKey = new Ed25519PublicKeyParameters(rawPublicKey, 0);
    }

    /** Returns normally for a good signature and throws for a bad one. */
    public void verify(byte[] signature, byte[] data) throws GeneralSecurityException {
        if (signature.length != 64) {
            throw new SignatureException("Ed25519签名长度错误");
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, publicKey);
        signer.update(data, 0, data.length);
        if (!signer.verifySignature(signature)) {
            throw new SignatureException("Ed25519签名验证失败");
        }
    }
}
