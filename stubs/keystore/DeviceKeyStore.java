// Stand-in for the device's Android keystore and its cipher providers: install() adds this Provider under each name
// the app asks for. Keys are real RSA pairs from the JDK, kept per alias for the life of the process.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

public class DeviceKeyStore extends Provider {
    /**
     * Keys live only in this process's memory, unlike the Android keystore, which keeps them on
     * the device across restarts.
     */
    private static final Map<String, KeyPair> KEYS = new HashMap<>();

    public DeviceKeyStore(String name) {
        super(name, 1.0, "Device keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("Cipher.RSA/ECB/PKCS1Padding", Rsa.class.getName());
    }

    public static void install() {
        for (String name : new String[] {"AndroidKeyStore", "AndroidOpenSSL", "AndroidKeyStoreBCWorkaround"}) {
            Security.addProvider(new DeviceKeyStore(name));
        }
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        private String alias;

        public Generator() throws GeneralSecurityException {}

        @Override public void initialize(int keysize, SecureRandom random) { rsa.initialize(keysize, random); }

        /**
         * Only the alias is taken from the spec; its key size and other settings are ignored,
         * unlike the Android keystore generator, which applies them.
         */
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override public KeyPair generateKeyPair() {
            KeyPair pair = rsa.generateKeyPair();
            KEYS.put(alias, pair);
            return pair;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * These store operations throw here, while the Android keystore supports them, such as
         * listing aliases, deleting entries or fetching certificates.
         */
        @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
        @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            final KeyPair pair = KEYS.get(alias);
            if (pair == null) {
                return null;
            }
            return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new Certificate("X.509") {
                @Override public PublicKey getPublicKey() { return pair.getPublic(); }
                // This certificate has no encoding and cannot verify, unlike the self-signed
                // certificate the Android keystore makes for a generated pair.
                @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey key, String sigProvider) { throw new UnsupportedOperationException(); }
                @Override public String toString() { return alias; }
            }});
        }
    }

    public static class Rsa extends CipherSpi {
        private final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");

        public Rsa() throws GeneralSecurityException {}

        @Override protected void engineSetMode(String mode) {}
        @Override protected void engineSetPadding(String padding) {}
        @Override protected int engineGetBlockSize() { return cipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return cipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException { cipher.init(opmode, key, random); }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException { cipher.init(opmode, key, random); }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException { cipher.init(opmode, key, random); }

        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) { return cipher.update(input, offset, len); }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException { return cipher.update(input, offset, len, output, outputOffset); }

        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws IllegalBlockSizeException, BadPaddingException { return cipher.doFinal(input, offset, len); }

        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher.doFinal(output, outputOffset) : cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
