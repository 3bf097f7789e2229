package com.soldario.licensing.enums;

/**
 * States of a licence download from the activation server
 */
public enum LicenseDownloadStatus {
    Connecting,
    Downloading,
    ConnectionError,
    UnableToConnect,
    UnableToCreate,
    BlackListed,
    Idle
}
