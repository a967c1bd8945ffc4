// Stand-in for the licence-checking library: a small replacement written from its callers in this repository.
package com.license4j;

public enum ValidationStatus {
    LICENSE_VALID,
    LICENSE_INVALID,
    LICENSE_EXPIRED,
    LICENSE_MAINTENANCE_EXPIRED,
    INCORRECT_SYSTEM_TIME,
    MISMATCH_HARDWARE_ID,
    MISMATCH_PRODUCT_ID,
    MISMATCH_PRODUCT_EDITION,
    MISMATCH_PRODUCT_VERSION
}
