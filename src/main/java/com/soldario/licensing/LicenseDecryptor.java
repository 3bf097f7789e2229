package com.soldario.licensing;

import android.text.TextUtils;

import com.soldario.licensing.data.KeyWrapper;
import com.soldario.licensing.utils.StringUtils;

import java.math.BigInteger;

/**
 * Class for decrypting license file
 */
public final class LicenseDecryptor {

    private KeyWrapper m_key;

    /**
     * Initializes a new instance of the LicenseDecryptor class.
     *
     * @param key key used to initialize license decryptor
     */
    public LicenseDecryptor(KeyWrapper key) {
        if (key == null) {
            throw new IllegalArgumentException(
                    "Invalid key wrapper used to instantiate license decryptor");
        }

        m_key = key;
    }

    /**
     * Creates a decryptor from a serialized public key
     *
     * @param publicKey serialized public key
     * @return decryptor, or null when the key can't be read
     */
    public static LicenseDecryptor fromPublicKey(BigInteger publicKey) {
        try {
            KeyWrapper key = new KeyWrapper(publicKey);
            return KeyWrapper.isValid(key) ? new LicenseDecryptor(key) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * decrypts stringified license
     *
     * @param encryptedDataString stringified license file
     * @return decrypted information
     */
    public byte[] decrypt(String encryptedDataString) {
        byte[] decryptedBytes;

        if (TextUtils.isEmpty(encryptedDataString)) {
            decryptedBytes = null;
        } else {
            int stringBytesLength = encryptedDataString.length() / 2;

            // blocksize in bytes for one encrypted block (ciphertext)
            int encryptedblocksize = m_key.getRsaKeyModulus().bitLength() / 8;

            // Split the original string into blocks
            int blockCount = (stringBytesLength / 2 + encryptedblocksize - 1) /
                    encryptedblocksize;

            // clear text block is two bytes smaller than the encrypted block
            int cleartextblocksize = encryptedblocksize - 2;
            decryptedBytes = new byte[blockCount * cleartextblocksize];

            for (int p = 0; p < blockCount; p++) {
                // hex string of the current encrypted block
                String encryptedBlockString = encryptedDataString.substring(p * encryptedblocksize,
                        p * encryptedblocksize + encryptedblocksize * 2);

                byte[] abtRawBytes = StringUtils.toByte(encryptedBlockString);

                byte[] abtBytes = new byte[abtRawBytes.length + 1];
                abtBytes[0] = 0; // leading zero keeps the value positive
                System.arraycopy(abtRawBytes, 0, abtBytes, 1, abtRawBytes.length);

                // decrypt encrypted block
                BigInteger encryptedblockbi = new BigInteger(abtBytes);
                BigInteger decryptedblockbi =
                        encryptedblockbi.modPow(m_key.getRsaKeyExponent(),
                                m_key.getRsaKeyModulus());

                byte[] decryptedblockBytes = decryptedblockbi.toByteArray();

                // drop the first byte of the decrypted block
                System.arraycopy(decryptedblockBytes, 1, decryptedBytes,
                        p * cleartextblocksize, decryptedblockBytes.length - 1);
            }
        }

        return decryptedBytes;
    }
}
