/*
 * Tests LicenseManager's status reporting. Each manager gets a licence file path in a temporary
 * folder and a listener that appends every download and validation status to a single list, in
 * order of arrival. Statuses come off the test thread or through the main looper, so awaitStatuses
 * alternates sleeping with idling the main looper. Tests compare the whole status sequence and
 * check whether the licence file remains.
 */
package com.soldario.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.soldario.aiSystemWidget.Licensing.AiSystemWidgetLicenseData;
import com.soldario.licensing.enums.LicenseDownloadStatus;
import com.soldario.licensing.enums.LicenseValidationStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    /**
     * Download and validation statuses share one list, so their relative order is checked as well.
     */
    private final List<Object> m_statuses = new ArrayList<Object>();

    private LicenseManager manager(File licenseFile) {
        LicenseManager manager = new LicenseManager(new AiSystemWidgetLicenseData("000000000000000"),
                licenseFile.getPath());
        manager.registerStatusChangeListener(new LicenseManager.IStatusChangeListener() {
            public void onDownloadStatusChanged(LicenseDownloadStatus status) {
                m_statuses.add(status);
            }

            public void onValidationStatusChanged(LicenseValidationStatus status) {
                m_statuses.add(status);
            }
        });
        return manager;
    }

    private List<Object> awaitStatuses(int count) throws InterruptedException {
        // Waits at most 400 × 25 ms, 10 seconds, and returns whatever has arrived. A short list
        // then fails the equality check and shows the actual sequence.
        for (int i = 0; i < 400 && m_statuses.size() < count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return m_statuses;
    }

    @Test
    public void emptyLicenseFileIsInvalidAndRemoved() throws Exception {
        // newFile creates the file empty, so validation has no content to accept.
        File file = m_folder.newFile("license.lic");

        manager(file).requestLicenseValidation();

        assertEquals(Arrays.<Object>asList(LicenseValidationStatus.Validating, LicenseValidationStatus.Invalid),
                awaitStatuses(2));
        assertFalse(file.exists());
    }

    @Test
    public void refusedActivationIsAConnectionErrorAndWritesNoLicense() throws Exception {
        // The file is not created, so its absence afterwards shows that the download wrote
        // nothing.
        File file = new File(m_folder.getRoot(), "license.lic");
        StandInServer server = StandInServer.start();
        try {
            manager(file).requestLicenseDownload("http://localhost:" + StandInServer.PORT + "/activate?IMEI=000000000000000");

            // The download is expected to end back at Idle after the connection error.
            assertEquals(Arrays.<Object>asList(LicenseDownloadStatus.Connecting,
                    LicenseDownloadStatus.ConnectionError, LicenseDownloadStatus.Idle), awaitStatuses(3));
        } finally {
            server.stop();
        }
        assertFalse(file.exists());
    }
}
