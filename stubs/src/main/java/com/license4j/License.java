// Stand-in for the licence-checking library: a small replacement written from its callers in this repository.
package com.license4j;

/**
 * The outcome of a validation: its status and the licence's contents.
 */
public class License {
    private final ValidationStatus validationStatus;
    private final LicenseText licenseText;

    public License(ValidationStatus validationStatus, LicenseText licenseText) {
        this.validationStatus = validationStatus;
        this.licenseText = licenseText;
    }

    public ValidationStatus getValidationStatus() {
        return validationStatus;
    }

    public LicenseText getLicenseText() {
        return licenseText;
    }
}
