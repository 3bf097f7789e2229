/*
 * Turns a big-integer blob holding a Java-serialized key object into an RSA modulus and public
 * exponent, and keeps them beside the original blob. The constructor reads the object back from
 * the blob's bytes, then pulls both values out by reflection on the key's own class. A null key or
 * a failed field access leaves both values null instead of throwing, so callers check the outcome
 * with isValid. Equality and hashing rest only on the blob.
 */
package com.soldario.licensing.data;

import com.soldario.licensing.exceptions.InvalidPublicKeyException;
import com.soldario.licensing.exceptions.InvalidStateException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.Key;

public class KeyWrapper {
    // region Fields

    private BigInteger m_keyBlob;
    private BigInteger m_rsaKeyModulus;
    private BigInteger m_rsaKeyExponent;

    // endregion

    // region Constructor

    public KeyWrapper(final BigInteger keyBlob) {
        super();

        m_keyBlob = keyBlob;

        final byte[] blob = keyBlob.toByteArray();
        final InputStream is = new ByteArrayInputStream(blob);

        Key rsaKey;
        try {
            final ObjectInputStream streamPublic = new ObjectInputStream(is);
            // A stream read failure, or an object that is not a Key (a ClassCastException), ends
            // construction here with InvalidPublicKeyException.
            rsaKey = (Key) streamPublic.readObject();
        } catch (final Exception e) {
            throw new InvalidPublicKeyException("Invalid public key blob", e);
        }

        boolean success = false;
        try {
            if (null != rsaKey) {
                final Class<? extends Key> keyClass = rsaKey.getClass();
                Field field;
                // getDeclaredField searches only the runtime class itself and not its
                // superclasses, so fields with other names or inherited fields land in the
                // NoSuchFieldException branch.
                field = keyClass.getDeclaredField("modulus");
                field.setAccessible(true);
                m_rsaKeyModulus = (BigInteger) field.get(rsaKey);

                field = keyClass.getDeclaredField("publicExponent");
                field.setAccessible(true);
                m_rsaKeyExponent = (BigInteger) field.get(rsaKey);

                success = true;
            }

        } catch (final SecurityException e) {
            throw new InvalidStateException("Not supported framework", e);
        } catch (final NoSuchFieldException e) {
            throw new InvalidStateException("Not supported framework", e);
        } catch (final IllegalArgumentException e) {
            // Access failures are only printed; success stays false, so both values are cleared
            // below.
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        }

        // Clearing both means the getters yield both values or neither, which isValid relies on.
        if (!success) {
            m_rsaKeyExponent = null;
            m_rsaKeyModulus = null;
        }
    }

    // endregion

    // region Properties

    public BigInteger getKeyBlob() {
        return m_keyBlob;
    }

    public BigInteger getRsaKeyExponent() {
        return m_rsaKeyExponent;
    }

    public BigInteger getRsaKeyModulus() {
        return m_rsaKeyModulus;
    }

    // endregion

    // region Methods

    public static boolean isValid(final KeyWrapper wrapper) {
        // A null wrapper is accepted and reported as invalid.
        return null != wrapper && null != wrapper.getRsaKeyExponent() && null != wrapper.getRsaKeyModulus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        // Object.equals covers the same-instance case; otherwise two wrappers are equal when their
        // blobs are equal numbers.
        boolean result = super.equals(o);
        if (!result) {
            final KeyWrapper other;
            if (o instanceof KeyWrapper)
                other = (KeyWrapper) o;
            else
                other = null;

            if (null != other && null != other.m_keyBlob) {
                result = other.m_keyBlob.equals(m_keyBlob);
            }
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash follows the blob, so wrappers that equals accepts hash alike.
        return null != m_keyBlob ? m_keyBlob.hashCode() : -1;
    }

    // endregion
}
