// Stand-in for the licence-checking library: a small replacement written from its callers in this repository.
package com.license4j;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;

/**
 * This stand-in holds no key and cannot verify a signature, so it accepts no licence: both forms
 * answer LICENSE_INVALID. The licence-server form opens no connection.
 */
public class LicenseValidator {
    private LicenseValidator() {
    }

    public static License validate(String licenseText, String publicKey, String productId, String productEdition, String productVersion,
            Date currentDate, Date productReleaseDate) {
        return invalid();
    }

    public static License validate(String publicKey, String productId, String productEdition, String productVersion,
            Date currentDate, Date productReleaseDate, InetAddress host, int port, String user, String password, String clientId) {
        return invalid();
    }

    private static License invalid() {
        return new License(ValidationStatus.LICENSE_INVALID, new LicenseText(Collections.<String, String>emptyMap(), null, null, null, null));
    }
}
