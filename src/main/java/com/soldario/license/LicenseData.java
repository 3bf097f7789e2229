package com.soldario.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Date;

import com.soldario.licensing.LicenseDecryptor;

/**
 * License object wrapper, that helps to: create license instance from stored file; validate license credentials
 */
public final class LicenseData {

    private static final String ASCII = "US-ASCII";
    // name of the user information
    private final String m_userName;
    // creation date in a form of timestamp
    private final long m_creationDate;
    // expiration date in a form of timestamp
    private final long m_expirationDate;
    // license type
    private final String m_licenceType;
    // reserved data string
    private final String m_reserved;

    /**
     * Initializes a new instance of the LicenseData class.
     *
     * @param data unpacked bytes (payload) for instantiating internal members.
     */
    private LicenseData(byte[] data) {
        BytesWrapper bytesWrapper = new BytesWrapper(data);

        // skip leading reserved byte
        bytesWrapper.skip(1);

        m_userName = bytesWrapper.readString();
        m_creationDate = bytesWrapper.readLong();
        m_expirationDate = bytesWrapper.readLong();
        m_licenceType = bytesWrapper.readString();
        
        m_reserved = bytesWrapper.readString();
    }

    /**
     * Property that keeps a reserved data string
     * @return reserved data string
     */
    public String getReserved() {
        return m_reserved;
    }
    
    /**
     * Gets a value indicating whether this instance have valid license.
     */
    public boolean isValid() {
        boolean result = getExpirationDate() != null && getCreationDate() != null;

        if (result) {
            // should not be expired and dates must be in the expected order
            result = !isExpired() && getCreationDate().getTime() <= getExpirationDate()
                    .getTime();

            // check other fields
            if (result) {
                result = getUserName() != null && getLicenceType() != null;
            }
        }

        return result;
    }

    /**
     * Gets a value indicating whether the license is expired.
     *
     * @return True is the license expired.
     */
    public boolean isExpired() {
        boolean result = getExpirationDate() != null && getCreationDate() != null;

        if (result) {
            // expired when today lies after the expiration timestamp or before the creation timestamp
            long today = new Date().getTime();
            result = m_expirationDate < today || today < m_creationDate;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Property can be used to check if license has all needed information.
     */
    public boolean isEmpty() {
        return getExpirationDate() == null || getCreationDate() == null
                || getUserName() == null || getLicenceType() == null;
    }

    /**
     * Gets a user information, that was used to license the application.
     *
     * @return Information about app user.
     */
    public String getUserName() {
        return m_userName;
    }

    /**
     * Gets a Expiration Date of the license.
     *
     * @return Expiration date.
     */
    public Date getExpirationDate() {
        return new Date(m_expirationDate);
    }

    /**
     * Gets the Creation Date of the Licence.
     *
     * @return Creation date.
     */
    public Date getCreationDate() {
        return new Date(m_creationDate);
    }

    /**
     * Gets a Licence type.
     *
     * @return Licence type.
     */
    public String getLicenceType() {
        return m_licenceType;
    }

    /**
     * Reads license file from ZIP package (APK) and creates LicenseData instance.
     *
     * @param clazz    Resource callee class
     * @param filepath Path to license file inside APK.
     * @param publicKey application specific public key used for license encryption.
     * @return Licence.
     */
    public static LicenseData fromPackage(Class clazz, String filepath, BigInteger publicKey) {
        String licenceString = null;

        // open license file
        InputStream stream = null;
        try {
            stream = clazz.getResourceAsStream(filepath);
            if (stream != null) {
                // read string
                byte[] buffer = new byte[2048];
                int ammount = stream.read(buffer);

                licenceString = new String(buffer, 0, ammount, ASCII);

                // close ioStream
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (licenceString != null) {
            // decrypt license string
            LicenseDecryptor licDecryptor = LicenseDecryptor.fromPublicKey(publicKey);
            if (licDecryptor != null) {
                // de-serialize License
                return new LicenseData(licDecryptor.decrypt(licenceString));
            }
        }

        return null;
    }

    /**
     * Sequential big-endian reader over a byte array
     */
    static class BytesWrapper {
        private final byte[] m_data;
        private int m_position;

        public BytesWrapper(byte[] data) {
            m_data = data;
        }

        public String readString() {
            String result = null;

            // read length
            int len = readInt();

            try {
                result = new String(m_data, m_position, len, ASCII);
                m_position += len;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return result;
        }

        public int readInt() {
            int res = 0;

            res |= (m_data[m_position++] & 0xFF) << 24;
            res |= (m_data[m_position++] & 0xFF) << 16;
            res |= (m_data[m_position++] & 0xFF) << 8;
            res |= (m_data[m_position++] & 0xFF);

            return res;
        }

        public long readLong() {
            long res = 0;

            res |= ((long) (m_data[m_position++] & 0xFF)) << 56;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 48;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 40;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 32;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 24;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 16;
            res |= ((long) (m_data[m_position++] & 0xFF)) << 8;
            res |= (long) ((m_data[m_position++] & 0xFF));

            return res;
        }

        public void skip(int bytes) {
            m_position += bytes;
        }
    }
}
