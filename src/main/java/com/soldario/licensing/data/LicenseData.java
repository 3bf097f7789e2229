/*
 * Base for license records that supply their public key and rebuild themselves from bytes, plus
 * helpers for a length-prefixed binary layout. Writing appends to a list of boxed bytes: strings
 * as a 4-byte big-endian length followed by their ASCII bytes, and longs as 8 big-endian bytes.
 * toArray then unboxes the list. Reading mirrors this at offsets the caller tracks, and
 * stringOffset gives how far to advance past a string.
 */
package com.soldario.licensing.data;

import com.soldario.licensing.exceptions.LicenseDeserializationException;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public abstract class LicenseData {
    // region Properties

    public final KeyWrapper getPublicKeyWrapper() {
        // A new wrapper is built on every call, so the key blob is parsed each time and a bad blob
        // throws here.
        return new KeyWrapper(getPublicKey());
    }

    // endregion

    // region Methods

    public abstract BigInteger getPublicKey();

    public abstract void deserialize(final byte[] rawData) throws LicenseDeserializationException;

    public abstract boolean isExpired();

    public abstract boolean isValid();

    public abstract boolean isTrial();

    // endregion

    // region Protected

    protected void convertString(final ArrayList<Byte> licBytes, final String value) {
        // ASCII gives one byte per character, so "abc" becomes 00 00 00 03 61 62 63, seven bytes
        // in all.
        final byte[] urlBytes = EncodingUtils.getAsciiBytes(value);
        final byte[] lengthBytes = new byte[4];
        ByteBuffer buff = ByteBuffer.wrap(lengthBytes);
        buff.putInt(urlBytes.length);

        attachBytes(licBytes, lengthBytes);
        attachBytes(licBytes, urlBytes);
    }

    protected void convertLong(final ArrayList<Byte> licBytes, final Long value) {
        final byte[] longBytes = new byte[8];
        final ByteBuffer buff = ByteBuffer.wrap(longBytes);
        // ByteBuffer writes big-endian by default; a null Long throws NullPointerException on
        // unboxing.
        buff.putLong(value);

        attachBytes(licBytes, longBytes);
    }

    protected void attachBytes(final ArrayList<Byte> listBytes, final byte[] dataArray) {
        for (final byte bt : dataArray) {
            listBytes.add(Byte.valueOf(bt));
        }
    }

    protected static byte[] toArray(final ArrayList<Byte> licBytes) {
        final Byte[] bytes = licBytes.toArray(new Byte[0]);
        final byte[] retValue = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            retValue[i] = bytes[i].byteValue();
        }

        return retValue;
    }

    protected int stringOffset(final String value) {
        // Assumes one byte per character, matching convertString; "abc" advances 7.
        return value.length() + 4;
    }

    protected String extractString(final byte[] rawData, final int startIndex) {
        final int length = extractInt(rawData, startIndex);

        // The text starts right after the 4-byte length prefix.
        return EncodingUtils.getAsciiString(rawData, startIndex + 4, length);
    }

    protected int extractInt(final byte[] rawData, final int startIndex) {
        byte[] bytes = getSubBytes(startIndex, 4, rawData);

        final ByteBuffer buffer = ByteBuffer.wrap(bytes);

        return buffer.getInt();
    }

    protected long extractLong(final byte[] rawData, final int startIndex) {
        byte[] bytes = getSubBytes(startIndex, 8, rawData);

        final ByteBuffer buffer = ByteBuffer.wrap(bytes);

        return buffer.getLong();
    }

    private static byte[] getSubBytes(final int startIndex, final int bytesCount, final byte[] rawData) {
        final byte[] retValue = new byte[bytesCount];

        // Throws IndexOutOfBoundsException when fewer than bytesCount bytes remain after
        // startIndex, so truncated data fails here instead of yielding partial values.
        System.arraycopy(rawData, startIndex, retValue, 0, bytesCount);

        return retValue;
    }

    // endregion
}
