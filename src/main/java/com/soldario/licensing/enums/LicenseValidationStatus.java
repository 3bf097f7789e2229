package com.soldario.licensing.enums;

/**
 * Results and states of a licence validation
 */
public enum LicenseValidationStatus {
    Trial,
    Valid,
    Validating,
    Expired,
    Invalid
}
