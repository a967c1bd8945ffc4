// Stand-in for the licence-checking library: a small replacement written from its callers in this repository.
package com.license4j;

import java.util.Date;
import java.util.Map;

/**
 * The signed contents of a licence. Every field may be null.
 */
public class LicenseText {
    private final Map<String, String> customSignedFeatures;
    private final String productEdition;
    private final String registeredTo;
    private final Date expireDate;
    private final Date maintenanceExpireDate;

    public LicenseText(Map<String, String> customSignedFeatures, String productEdition, String registeredTo, Date expireDate, Date maintenanceExpireDate) {
        this.customSignedFeatures = customSignedFeatures;
        this.productEdition = productEdition;
        this.registeredTo = registeredTo;
        this.expireDate = expireDate;
        this.maintenanceExpireDate = maintenanceExpireDate;
    }

    /**
     * Returns null when the feature is absent.
     */
    public String getCustomSignedFeature(String key) {
        return customSignedFeatures == null ? null : customSignedFeatures.get(key);
    }

    public String getLicenseValidProductEdition() {
        return productEdition;
    }

    public String getUserRegisteredTo() {
        return registeredTo;
    }

    public Date getLicenseExpireDate() {
        return expireDate;
    }

    public Date getLicenseMaintenanceExpireDate() {
        return maintenanceExpireDate;
    }
}
