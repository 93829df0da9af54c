// Stand-in for the device's Android Keystore (secure hardware, which Robolectric does not have):
// a JCA provider named "AndroidKeyStore" that keeps its keys in memory. The RSA work itself is
// done by the JDK's providers. The start and the tests install it before the activity starts, as a
// device has its keystore from boot.
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.OAEPParameterSpec;

/**
 * Keys live in one static map shared by Store, Generator and Factory and emptied by install(), so
 * unlike a device's keystore, nothing outlives the process or a new install.
 */
public final class AndroidKeyStore extends Provider {
  public static final String NAME = "AndroidKeyStore";

  private static final Map<String, Entry> entries = new ConcurrentHashMap<>();

  private AndroidKeyStore() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
    put("KeyFactory.RSA", Factory.class.getName());
    put("Cipher.RSA/ECB/OAEPWithSHA-256AndMGF1Padding", OaepCipher.class.getName());
  }

  /** Installs the provider with an empty keystore, replacing any earlier one. */
  public static void install() {
    Security.removeProvider(NAME);
    entries.clear();
    Security.addProvider(new AndroidKeyStore());
  }

  private static final class Entry {
    final KeyGenParameterSpec spec;
    final PublicKey publicKey;
    final KeyHandle privateKey;

    Entry(KeyGenParameterSpec spec, KeyPair pair) {
      this.spec = spec;
      this.publicKey = pair.getPublic();
      this.privateKey = new KeyHandle(spec.getKeystoreAlias(), pair.getPrivate());
    }
  }

  /** A private key that stays in the keystore: it has no encoded form, as on a device. */
  private static final class KeyHandle implements PrivateKey {
    final String alias;
    final PrivateKey rsaKey;

    KeyHandle(String alias, PrivateKey rsaKey) {
      this.alias = alias;
      this.rsaKey = rsaKey;
    }

    @Override
    public String getAlgorithm() {
      return KeyProperties.KEY_ALGORITHM_RSA;
    }

    @Override
    public String getFormat() {
      return null;
    }

    @Override
    public byte[] getEncoded() {
      return null;
    }
  }

  /** Only getPublicKey is needed of a keystore certificate. */
  private static final class PublicKeyCertificate extends Certificate {
    private final PublicKey publicKey;

    PublicKeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    /**
     * A device's keystore gives a self-signed X.509 certificate for each generated key, whose
     * encoded form can be read; here both the encoded form and signature checks throw.
     */
    @Override
    public byte[] getEncoded() {
      throw new UnsupportedOperationException("no encoded certificate");
    }

    @Override
    public void verify(PublicKey key) {
      throw new UnsupportedOperationException("no certificate signature");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) {
      throw new UnsupportedOperationException("no certificate signature");
    }

    @Override
    public String toString() {
      return "PublicKeyCertificate(" + publicKey + ")";
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      Entry entry = entries.get(alias);
      return entry == null ? null : entry.privateKey;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[] {certificate};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Entry entry = entries.get(alias);
      return entry == null ? null : new PublicKeyCertificate(entry.publicKey);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // The Android keystore reports when an entry was made; this stub always gives null.
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Unlike here, the Android keystore also accepts imported keys and trusted certificate
      // entries.
      throw new KeyStoreException("keys are made by KeyPairGenerator only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by KeyPairGenerator only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      throw new KeyStoreException("keys are made by KeyPairGenerator only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      entries.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Entry> entry : entries.entrySet()) {
        if (entry.getValue().publicKey.equals(cert.getPublicKey())) {
          return entry.getKey();
        }
      }
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the keystore is not stored");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {}
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new IllegalArgumentException("a KeyGenParameterSpec is required");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) {
        throw new IllegalStateException("not initialized");
      }
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA);
        // Only the alias and key size of the spec are used; purposes, paddings, digests, validity
        // dates and authentication settings are kept for KeyInfo but never enforced, unlike on a
        // device.
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        Entry entry = new Entry(spec, generator.generateKeyPair());
        entries.put(spec.getKeystoreAlias(), entry);
        return new KeyPair(entry.publicKey, entry.privateKey);
      } catch (GeneralSecurityException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Factory extends KeyFactorySpi {
    @Override
    @SuppressWarnings("unchecked")
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
      // The Android keystore's factory also gives X509EncodedKeySpec and RSAPublicKeySpec for its
      // public keys; here only KeyInfo of a private key handle is served.
      if (!(key instanceof KeyHandle) || !KeyInfo.class.equals(keySpec)) {
        throw new InvalidKeySpecException("only KeyInfo of keystore keys");
      }
      Entry entry = entries.get(((KeyHandle) key).alias);
      if (entry == null) {
        throw new InvalidKeySpecException("the key was deleted");
      }
      KeyGenParameterSpec spec = entry.spec;
      // Whatever the spec or host, the key is reported as outside secure hardware with software
      // security level, while on a device with secure hardware KeyInfo says otherwise.
      return (T)
          new KeyInfo(
              spec.getKeystoreAlias(),
              false,
              KeyProperties.ORIGIN_GENERATED,
              spec.getKeySize(),
              spec.getKeyValidityStart(),
              spec.getKeyValidityForOriginationEnd(),
              spec.getKeyValidityForConsumptionEnd(),
              spec.getPurposes(),
              spec.getEncryptionPaddings(),
              spec.getSignaturePaddings(),
              spec.getDigests(),
              spec.getBlockModes(),
              spec.isUserAuthenticationRequired(),
              spec.getUserAuthenticationValidityDurationSeconds(),
              spec.getUserAuthenticationType(),
              false,
              spec.isUserAuthenticationValidWhileOnBody(),
              spec.isUnlockedDeviceRequired(),
              spec.isUserPresenceRequired(),
              spec.isInvalidatedByBiometricEnrollment(),
              spec.isUserConfirmationRequired(),
              KeyProperties.SECURITY_LEVEL_SOFTWARE,
              KeyProperties.UNRESTRICTED_USAGE_COUNT);
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("keys are made by KeyPairGenerator only");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
      throw new InvalidKeySpecException("keys are made by KeyPairGenerator only");
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
      throw new InvalidKeyException("keys are made by KeyPairGenerator only");
    }
  }

  /** Decrypts with a keystore private key; other keys are left to the other providers. */
  public static final class OaepCipher extends CipherSpi {
    private Cipher cipher;

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (!(key instanceof KeyHandle)) {
        throw new InvalidKeyException("not an AndroidKeyStore key");
      }
      try {
        cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
      } catch (GeneralSecurityException e) {
        throw new InvalidKeyException(e);
      }
      cipher.init(opmode, ((KeyHandle) key).rsaKey, params, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      try {
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidKeyException(e);
      }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      try {
        engineInit(
            opmode,
            key,
            params == null ? null : params.getParameterSpec(OAEPParameterSpec.class),
            random);
      } catch (java.security.spec.InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
    }

    @Override
    protected void engineSetMode(String mode) {}

    @Override
    protected void engineSetPadding(String padding) {}

    @Override
    protected int engineGetBlockSize() {
      return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
      return cipher.getOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
      return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
      return cipher.getParameters();
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return cipher.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(
        byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
      return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(
        byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    }
  }
}
