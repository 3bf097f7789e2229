package com.soldario.licensing;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.soldario.licensing.data.LicenseData;
import com.soldario.licensing.enums.LicenseDownloadStatus;
import com.soldario.licensing.enums.LicenseValidationStatus;
import com.soldario.licensing.exceptions.InvalidStateException;
import com.soldario.licensing.exceptions.LicenseDeserializationException;
import com.soldario.licensing.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EncodingUtils;

/**
 * Class used for Licensing Server Interaction.
 * <p>
 * Used for License validation in background threads with callbacks on parent thread. To be
 * instantiated after {@link com.soldario.licensing.data.LicenseData} is created
 */
public final class LicenseManager {

    /**
     * Interface used to perform callbacks on parent thread
     */
    public interface IStatusChangeListener {
        /**
         * Called when license download status changes
         * @param status License download status
         */
        void onDownloadStatusChanged(LicenseDownloadStatus status);

        /**
         * Called when license validation status changes
         * @param status License validation status
         */
        void onValidationStatusChanged(LicenseValidationStatus status);
    }

    public static final String TAG = LicenseManager.class.getSimpleName();

    private static final String s_licenseValidationThreadName = "LicenseValidationThread";
    private static final String s_downloadThreadName = "DownloadThread";

    private static final int s_ok_status_code = 200;
    private static final int s_blacklisted_status_code = 500;

    /**
     * List of objects registered for notifications on parent thread
     */
    private final ArrayList<IStatusChangeListener> m_statusUpdateListeners = new ArrayList<IStatusChangeListener>();

    /**
     * Handler that performs listener notifications on parent thread
     */
    private final Handler m_parentThreadHandler;

    /**
     * Reference to data holding object
     */
    private final LicenseData m_licenseData;

    /**
     * License file name
     */
    private final String m_licenseFile;

    /**
     * Initializes a new instance of the LicenseManager class.
     *
     * @param licenseData Data object that holds information about holder license
     * @param licenseFilePath Path of the license file
     */
    public LicenseManager(final LicenseData licenseData, final String licenseFilePath) {
        if (licenseData == null) throw new NullPointerException("licenseData");
        if (TextUtils.isEmpty(licenseFilePath)) throw new NullPointerException("licenseFilePath");

        m_parentThreadHandler = new Handler();

        m_licenseData = licenseData;
        m_licenseFile = licenseFilePath;
    }

    /**
     * Registers IStatusChangeListener implementation
     *
     * @param listener Listener object
     */
    public void registerStatusChangeListener(IStatusChangeListener listener) {
        if (listener == null) throw new NullPointerException("listener");

        if (!m_statusUpdateListeners.contains(listener)) {
            m_statusUpdateListeners.add(listener);
        }
    }

    /**
     * Unregisters a listener
     *
     * @param listener Listener object
     */
    public void unRegisterStatusChangeListener(IStatusChangeListener listener) {
        if (listener != null) {
            if (m_statusUpdateListeners.contains(listener)) {
                m_statusUpdateListeners.remove(listener);
            }
        }
    }

    /**
     * Starts asynchronous operation to download a license file
     *
     * @param url url
     */
    public void requestLicenseDownload(final String url) {
        Thread thread = new Thread(s_downloadThreadName) {
            @Override
            public void run() {
                downloadLicense(url);
            }
        };

        thread.start();
    }

    /**
     * Starts asynchronous operation to validate application license
     */
    public void requestLicenseValidation() {
        Thread thread = new Thread(s_licenseValidationThreadName) {
            @Override
            public void run() {
                validateLicense();
            }
        };

        thread.start();
    }

    /**
     * Removes the license file
     */
    public void deleteLicenseFile() {
        File file = new File(m_licenseFile);
        if (!file.delete()) {
            Log.w(TAG, "Unable to delete license file");
        }
    }

    /**
     * Downloads the license file from server provided
     *
     * @param url Online address of the server
     */
    private synchronized void downloadLicense(String url) {
        LicenseDownloadStatus currentStatus = LicenseDownloadStatus.Connecting;

        HttpClient client = new DefaultHttpClient();

        HttpPost request = new HttpPost(url);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");

        // update status
        notifyLicenseDownloadStatusChanged(currentStatus);

        int statuscode;
        HttpResponse response;
        int contentLength = 0;
        boolean downloaded = false;
        InputStream dreamStream = null;
        try {
            response = client.execute(request);

            contentLength = (int) response.getEntity().getContentLength();
            dreamStream = response.getEntity().getContent();

            statuscode = response.getStatusLine().getStatusCode();
            downloaded = statuscode == s_ok_status_code && contentLength > 0;

            if (!downloaded) {
                currentStatus = statuscode == s_blacklisted_status_code
                        ? LicenseDownloadStatus.BlackListed
                        : LicenseDownloadStatus.ConnectionError;
            }

        } catch (ClientProtocolException e) {
            currentStatus = LicenseDownloadStatus.UnableToConnect;
        } catch (IOException e) {
            currentStatus = LicenseDownloadStatus.UnableToConnect;
        }

        if (!downloaded) {
            notifyLicenseDownloadStatusChanged(currentStatus);
        } else {
            // update status
            notifyLicenseDownloadStatusChanged(LicenseDownloadStatus.Downloading);

            downloaded = false;
            byte[] data = new byte[contentLength];
            try {
                dreamStream.read(data);
                dreamStream.close();

                downloaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!downloaded) {
                notifyLicenseDownloadStatusChanged(LicenseDownloadStatus.UnableToConnect);
            } else {
                // write license file
                String licenseString = EncodingUtils.getAsciiString(data);

                boolean licenseFileCreated = false;
                try {
                    // remove old file
                    new File(m_licenseFile).delete();

                    FileOutputStream wrtr = new FileOutputStream(m_licenseFile);

                    // number of significant bytes, taken from the key modulus size
                    int byteSignificantLength = m_licenseData.getPublicKeyWrapper()
                            .getRsaKeyModulus().bitLength() / 8;

                    // convert decimal string to bytes
                    BigInteger bigInt = new BigInteger(licenseString);
                    byte[] bytes = bigInt.toByteArray();
                    int bytesLength = bytes.length;

                    // keep only the trailing significant bytes
                    if (bytesLength > byteSignificantLength) {
                        byte[] newBytesArray = new byte[byteSignificantLength];
                        System.arraycopy(bytes, bytesLength - byteSignificantLength,
                                newBytesArray, 0, byteSignificantLength);
                        bytes = newBytesArray;
                    }

                    wrtr.write(EncodingUtils.getAsciiBytes(StringUtils.toHex(bytes)));

                    // close file
                    wrtr.close();

                    licenseFileCreated = true;
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }

                if (!licenseFileCreated) {
                    notifyLicenseDownloadStatusChanged(LicenseDownloadStatus.UnableToCreate);
                }
            }
        }

        // update status to Idle - operation ended
        notifyLicenseDownloadStatusChanged(LicenseDownloadStatus.Idle);
    }

    /**
     * Validates Application licence used for its start up.
     */
    private synchronized void validateLicense() {
        // update status
        notifyLicenseValidationStatusChanged(LicenseValidationStatus.Validating);

        LicenseValidationStatus currentStatus = LicenseValidationStatus.Invalid;

        // decrypt license file, by using app public keys
        LicenseDecryptor decryptor = new LicenseDecryptor(m_licenseData.getPublicKeyWrapper());
        String licenseBlob = getLicenseBlob(m_licenseFile);
        byte[] decryptedBlob = decryptor.decrypt(licenseBlob);

        // deserialize decrypted byte array
        try {
            m_licenseData.deserialize(decryptedBlob);
            // get status
            currentStatus = getLicenseStatus(m_licenseData);
        } catch (LicenseDeserializationException e) {
            currentStatus = LicenseValidationStatus.Invalid;
        }

        // remove invalid license file
        if (currentStatus == LicenseValidationStatus.Invalid) {
            deleteLicenseFile();
        }

        // update status
        notifyLicenseValidationStatusChanged(currentStatus);
    }

    /**
     * Performs license download status callbacks to registered listeners on parent thread
     * @param status Download status
     */
    private void notifyLicenseDownloadStatusChanged(final LicenseDownloadStatus status) {
        m_parentThreadHandler.post(new Runnable() {
            public void run() {
                for (IStatusChangeListener listener : m_statusUpdateListeners) {
                    listener.onDownloadStatusChanged(status);
                }
            }
        });
    }

    /**
     * Performs license validation status callbacks
     * @param status Validation status
     */
    private void notifyLicenseValidationStatusChanged(final LicenseValidationStatus status) {
        m_parentThreadHandler.post(new Runnable() {
            public void run() {
                for (IStatusChangeListener listener : m_statusUpdateListeners) {
                    listener.onValidationStatusChanged(status);
                }
            }
        });
    }

    /**
     * Returns license blob
     *
     * @param licenseFileName file name
     *
     * @return stringified binary representation of license (decoded as ASCII), or empty string
     */
    private static String getLicenseBlob(String licenseFileName) {
        byte[] bytes = null;

        // open file and load contents to string
        FileInputStream file = null;
        try {
            file = new FileInputStream(licenseFileName);
        } catch (FileNotFoundException e) {
        }

        if (file != null) {
            try {
                int size = file.available();
                bytes = new byte[size];
                file.read(bytes);

                file.close();
            } catch (IOException e) {
                bytes = null;
            }
        }

        return bytes == null ? "" : EncodingUtils.getAsciiString(bytes);
    }

    /**
     * Returns validation status depending on license state
     * @param licenseData Licence wrapped object
     * @return validation status
     */
    private static LicenseValidationStatus getLicenseStatus(LicenseData licenseData) {
        LicenseValidationStatus status;
        if (licenseData != null && licenseData.isValid()) {
            if (licenseData.isExpired()) {
                throw new InvalidStateException("Valid license can't be expired. Please check LicenseData implementation");
            }

            if (licenseData.isTrial()) {
                status = LicenseValidationStatus.Trial;
            } else {
                status = LicenseValidationStatus.Valid;
            }
        } else {
            if (licenseData != null && licenseData.isExpired()) {
                status = LicenseValidationStatus.Expired;
            } else {
                status = LicenseValidationStatus.Invalid;
            }
        }

        return status;
    }
}
