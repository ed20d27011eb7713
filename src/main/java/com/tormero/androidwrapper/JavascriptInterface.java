/*
 * Exposes methods to the page in a WebView of MainActivity so it can tag the user for push
 * notifications, store a password and later recover it behind the device lock screen.
 * saveLoginData encrypts the password with an RSA key pair held in the Android keystore under the
 * alias optima_encryption_key, and stores the ciphertext Base64-encoded in private shared
 * preferences keyed by username. getSavedLogin checks that such an entry exists, records the
 * username in currentUser and starts the confirm-credential screen with request code 1.
 * getUserPassword then decrypts the entry for currentUser. The writer and both readers build the
 * same preferences name, the account_type string plus "__pass".
 */
package com.tormero.androidwrapper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import com.pushwoosh.PushManager;
import com.pushwoosh.SendPushTagsCallBack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

class JavascriptInterface {

    /**
     * The activity serves as Context for preferences, resources and system services, and also
     * receives loginCallback and the startActivityForResult call.
     */
    private MainActivity mContext;

    /**
     * Set only by getSavedLogin when a saved entry exists, so getUserPassword returns the password
     * of the last user that passed that check.
     */
    private String currentUser;

    JavascriptInterface(MainActivity c) {
        mContext = c;
    }

    /**
     * Sends the map {User: username} through the push library. The call returns at once and the
     * callback only logs, so failures never reach the page.
     */
    @android.webkit.JavascriptInterface
    public void setUserTag(String username) {
        Map<String, Object> tags = new HashMap<>();
        tags.put("User", username);
        PushManager.sendTags(mContext, tags, new SendPushTagsCallBack() {
            @Override
            public void taskStarted() {
                Log.i("PUSHWOOSH", "Sending tags...");
            }

            @Override
            public void onSentTagsSuccess(Map<String, String> skippedTags) {
                Log.i("PUSHWOOSH", "Tags were succesfully sent");
            }

            @Override
            public void onSentTagsError(Exception error) {
                Log.e("PUSHWOOSH", "Error sending tags");
                error.printStackTrace();
            }
        });
    }

    @android.webkit.JavascriptInterface
    public boolean saveLoginData(String username, String password) {
        // Below API 21 nothing is stored and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String alias = "optima_encryption_key";
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The keystore must be loaded before containsAlias or getEntry can be called; null
                // means there is no stream or password to load from.
                keyStore.load(null);

                // Create new key if needed
                if (!keyStore.containsAlias(alias)) {
                    // The key pair is made once and then reused for every username, so all stored
                    // passwords depend on this one alias. start and end (now plus 999 years) feed
                    // only the spec used before API 23.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 999);
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    // API 23 and up use KeyGenParameterSpec limited to decryption with PKCS#1
                    // padding, matching the padding in getUserPassword. Older versions need the
                    // certificate subject, serial and validity fields of KeyPairGeneratorSpec.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        generator.initialize(new KeyGenParameterSpec.Builder(
                                alias,
                                KeyProperties.PURPOSE_DECRYPT)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .build());
                    } else {
                        generator.initialize(new KeyPairGeneratorSpec.Builder(mContext)
                                .setAlias(alias)
                                .setSubject(new X500Principal("CN=Example Developer, O=Example Company"))
                                .setSerialNumber(BigInteger.ONE)
                                .setStartDate(start.getTime())
                                .setEndDate(end.getTime())
                                .build());
                    }
                    generator.generateKeyPair();
                }

                // Encrypt
                RSAPublicKey publicKey = (RSAPublicKey) ((KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null)).getCertificate().getPublicKey();

                // Only the public key taken from the certificate is used here, so encryption runs
                // in the AndroidOpenSSL provider rather than inside the keystore.
                Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                input.init(Cipher.ENCRYPT_MODE, publicKey);
                ByteArrayOutputStream bufferData = new ByteArrayOutputStream();
                CipherOutputStream cipherOutputStream = new CipherOutputStream(
                        bufferData,
                        input);
                byte[] values = password.getBytes("UTF-8");
                cipherOutputStream.write(values);
                // RSA encrypts the whole input as one block, so the ciphertext is only produced
                // when close finishes the cipher; bufferData must not be read before this.
                cipherOutputStream.close();
                byte[] vals = bufferData.toByteArray();

                // Save to SharedPrefs
                SharedPreferences encPreferences = mContext.getSharedPreferences(mContext.getString(R.string.account_type) + "__pass", Context.MODE_PRIVATE);
                // Entries are keyed by username, so saving again under the same name replaces the
                // earlier entry. apply writes asynchronously.
                encPreferences.edit()
                        .putString(username, Base64.encodeToString(vals, Base64.DEFAULT))
                        .apply();
                return true;
            } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | NoSuchProviderException | InvalidAlgorithmParameterException | UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException e) {
                e.printStackTrace();
                // Any of the listed checked failures yields false and leaves the preferences
                // unchanged.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true only on API 21 and up, with a lock-screen intent available and a stored entry
     * for username. Only in that case is currentUser set and the confirm-credential activity
     * started with request code 1. A null callback keeps whatever loginCallback MainActivity
     * already holds.
     */
    @android.webkit.JavascriptInterface
    public boolean getSavedLogin(String username, String callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(mContext.getString(R.string.str_LOGIN), mContext.getString(R.string.str_AUTHENTICATE_TO_LOGIN) + " " + username);

            // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set,
            // so no saved login is offered then.
            if (intent != null) {
                if(callback != null) {
                    mContext.loginCallback = callback;
                }
                SharedPreferences encPreferences = mContext.getSharedPreferences(mContext.getString(R.string.account_type) + "__pass", Context.MODE_PRIVATE);
                String encryptedPass = encPreferences.getString(username, "");
                // The empty string is the default for a missing key, so it marks that nothing was
                // saved for this username.
                if (!encryptedPass.equals("")) {
                    currentUser = username;
                    mContext.startActivityForResult(intent, 1);
                }
                return !encryptedPass.equals("");
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same checks and effects as the two-argument overload, but loginCallback is never touched.
     */
    @android.webkit.JavascriptInterface
    public boolean getSavedLogin(String username) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(mContext.getString(R.string.str_LOGIN), mContext.getString(R.string.str_AUTHENTICATE_TO_LOGIN) + " " + username);

            if (intent != null) {
                SharedPreferences encPreferences = mContext.getSharedPreferences(mContext.getString(R.string.account_type) + "__pass", Context.MODE_PRIVATE);
                String encryptedPass = encPreferences.getString(username, "");
                if (!encryptedPass.equals("")) {
                    currentUser = username;
                    mContext.startActivityForResult(intent, 1);
                }
                return !encryptedPass.equals("");
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Requires getSavedLogin to have set currentUser first. Returns null when no entry is stored
     * or when one of the listed exceptions is caught.
     */
    String getUserPassword() {
        SharedPreferences encPreferences = mContext.getSharedPreferences(mContext.getString(R.string.account_type) + "__pass", Context.MODE_PRIVATE);
        String encryptedPass = encPreferences.getString(currentUser, "");
        if (!encryptedPass.equals("")) {

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                // Same alias as in saveLoginData. The private key stays in the keystore and is
                // used through the provider chosen below.
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("optima_encryption_key", null);

                Cipher cipher;
                // The provider is chosen by the same API 23 split that decided which spec
                // generated the key.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                } else {
                    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
                }
                cipher.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(Base64.decode(encryptedPass, Base64.DEFAULT)), cipher);

                // The plaintext length is not known ahead, so bytes are collected one at a time
                // and then copied into an array.
                ArrayList<Byte> values = new ArrayList<Byte>();
                int nextByte;
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }
                // Decoded as UTF-8 to match the getBytes call in saveLoginData.
                return new String(bytes, 0, bytes.length, "UTF-8");
            } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchPaddingException | UnrecoverableEntryException | InvalidKeyException | NoSuchProviderException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
