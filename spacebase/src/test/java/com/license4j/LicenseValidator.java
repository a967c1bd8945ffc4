package com.license4j;

import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Test-only: shadows the stand-in validator on the test classpath, so tests begin behind the
 * licence check. It answers with a valid licence whose features are the system properties
 * "test.license.&lt;feature&gt;" (e.g. test.license.max-elements).
 */
public class LicenseValidator {
    public static License validate(String licenseText, String publicKey, String productId, String productEdition, String productVersion,
            Date currentDate, Date productReleaseDate) {
        final Map<String, String> features = new HashMap<String, String>();
        for (String feature : new String[]{"cores", "max-elements"}) {
            final String value = System.getProperty("test.license." + feature);
            if (value != null)
                features.put(feature, value);
        }
        return new License(ValidationStatus.LICENSE_VALID, new LicenseText(features, null, null, null, null));
    }

    public static License validate(String publicKey, String productId, String productEdition, String productVersion,
            Date currentDate, Date productReleaseDate, InetAddress host, int port, String user, String password, String clientId) {
        return validate(null, publicKey, productId, productEdition, productVersion, currentDate, productReleaseDate);
    }
}
