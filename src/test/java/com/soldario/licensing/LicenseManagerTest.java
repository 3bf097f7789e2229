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
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private final List<LicenseValidationStatus> m_statuses = new ArrayList<LicenseValidationStatus>();

    private LicenseValidationStatus validate(File licenseFile) throws InterruptedException {
        LicenseManager manager = new LicenseManager(new AiSystemWidgetLicenseData("000000000000000"),
                licenseFile.getPath());
        manager.registerStatusChangeListener(new LicenseManager.IStatusChangeListener() {
            public void onDownloadStatusChanged(LicenseDownloadStatus status) {
            }

            public void onValidationStatusChanged(LicenseValidationStatus status) {
                m_statuses.add(status);
            }
        });
        manager.requestLicenseValidation();
        for (int i = 0; i < 200 && m_statuses.size() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(LicenseValidationStatus.Validating, m_statuses.get(0));
        return m_statuses.get(1);
    }

    @Test
    public void emptyLicenseFileIsInvalidAndRemoved() throws Exception {
        File file = m_folder.newFile("license.lic");

        assertEquals(LicenseValidationStatus.Invalid, validate(file));
        assertFalse(file.exists());
    }
}
