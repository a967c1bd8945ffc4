/*
 * Loads a SpaceBase license from a server, a file or a bundled resource, and validates it once
 * when the class is first initialized. The static block loads the license, then checks its status,
 * expiry date and element limit in that order. Any exception from loading or checking prints a
 * message and shuts the JVM down. The element limit read from the license is kept for
 * getMaxElements, and performance and debug warnings are printed at the end.
 */
package co.paralleluniverse.db.tree;

import co.paralleluniverse.common.util.Debug;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class Init {
    /**
     * Set by init() on its first call only; nothing else in the class reads it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    private static final License license;
    private static final int maxElements;
    private static final String productId;
    private static final String publicKey;

    static {
        productId = "spacebase";
        // Key handed to every LicenseValidator.validate call, together with productId, to verify
        // the license.
        publicKey = "30819f300d06092a864886f70d010101050003818d003081893032301006072a8648ce3d02002EC311215SHA512withECDSA106052b81040006031e0004228e6294fe23ec2267941bc01dcb99284b3b73c3733127a7722da8cbG02818100924e953dd4a66beef97462405b856ca9e06ab14a8968d6ecffb6b5472da46a98b0da38d61968906b7915e9c13e041475524401a6d3bf04dbed2eaf8b6d5cb55446fd0db15f77cdfef14467b228eb35328dba0d9f5d522b5b9dc55dcadd1d34c803RSA4102413SHA512withRSAe7a38759921001903f233f1fbd04e2d8af147fcf8dbd4cbf943de265e107c1990203010001";
        
        // Kept in a local so the final field is assigned exactly once, after the try block.
        License l = null;
        try {
            l = loadLicense();
        } catch (Exception e) {
            // System.exit does not return normally, so the checks below never run with a null
            // license.
            initError(e);
        }
        license = l;
        
        // Stays -1 when the license carries no element limit.
        int me = -1;
        try {
            // Each check reads the license field assigned above, so loading must come first.
            checkLicense();
            checkExpiration();
            me = checkLimit();
        } catch (Exception e) {
            initError(e);
        }
        maxElements = me;

        warnAssertionsEnabled();
        warnClientCompiler();
        warnDebugMode();
    }

    public static void init() {
        if (initialized.compareAndSet(false, true)) {
        }
        // Init static block is invoked here and when static members of this class are referenced
    }

    /**
     * Returns -1 when the license has no "max-elements" feature.
     */
    static int getMaxElements() {
        return maxElements;
    }

    private static License loadLicense() throws Exception {
        final String licenseServer = System.getProperty("co.paralleluniverse.spacebase.license.host");
        final License license;

        // A license server, if configured, takes precedence over any license file.
        if (licenseServer == null) {
            InputStream is;
            String licenseFilename = System.getProperty("co.paralleluniverse.spacebase.license.file");

            // Without a file property, the lite license is looked up on the system classpath,
            // first at the root and then under resources/.
            if (licenseFilename == null) {
                System.err.println("LICENSE: License file not set. Using spacebase-lite.lic. Set with -Dco.paralleluniverse.spacebase.license.file");
                is = ClassLoader.getSystemResourceAsStream("spacebase-lite.lic");
                if (is == null)
                    is = ClassLoader.getSystemResourceAsStream("resources/spacebase-lite.lic");
                if (is == null)
                    throw new Exception("LICENSE ERROR: Can't find spacebase-lite.lic");
            } else {
                // Every "~" is replaced by the user's home directory, so "~/spacebase.lic" becomes
                // a path under that directory.
                licenseFilename = licenseFilename.replace("~", System.getProperty("user.home"));
                is = new FileInputStream(licenseFilename);
            }

            try {
                String licenseString = slurp(is);
                license = LicenseValidator.validate(licenseString, publicKey, productId, null, null, null, null);
            } catch (IOException e) {
                // Rethrown with a prefix that says the license file could not be read.
                throw new IOException("Could not open license file. " + e.getMessage());
            }
        } else {
            // The value must hold exactly one colon, such as "licensehost:9000"; a value with more
            // or no colons gives a length other than 2 and is rejected.
            final String[] hostAndPort = licenseServer.split(":");
            if (hostAndPort == null || hostAndPort.length != 2)
                throw new RuntimeException("Illegal property format co.paralleluniverse.spacebase.license.host: " + licenseServer + ", but must be host:port");

            final InetAddress host;
            try {
                host = InetAddress.getByName(hostAndPort[0]);
            } catch (UnknownHostException e) {
                throw new RuntimeException("Illegal host in co.paralleluniverse.spacebase.license.host: " + licenseServer + ". Host must be a hostname or an ip address.", e);
            }

            final int port;
            try {
                port = Integer.parseInt(hostAndPort[1]);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Illegal port in co.paralleluniverse.spacebase.license.host: " + licenseServer + ". Port must be an integer.", e);
            }
            // Validates online against the given host and port instead of a license text.
            license = LicenseValidator.validate(publicKey, productId, null, null, null, null, host, port, null, null, null);
        }
        return license;
    }

    private static void checkLicense() throws Exception {
        ValidationStatus validationStatus = license.getValidationStatus();

        // Only LICENSE_VALID returns normally; every other status throws an Error naming the
        // status.
        switch (validationStatus) {
            case LICENSE_VALID: {
                LicenseText lt = license.getLicenseText();

                final String cores = lt.getCustomSignedFeature("cores");
                if (cores != null) {
                    final int coresLicensed = Integer.parseInt(cores);
                    // A non-positive or missing "cores" value means no limit; a license for 4
                    // cores on an 8-processor machine fails here.
                    if (coresLicensed > 0 && coresLicensed < Runtime.getRuntime().availableProcessors())
                        throw new Error("LICENSE ERROR: Cores licensed: " + coresLicensed + " cores available: " + Runtime.getRuntime().availableProcessors());
                }

                final String edition = lt.getLicenseValidProductEdition();
                if (edition != null)
                    System.err.println("SpaceBase edition: " + edition);

                final String licenseee = lt.getUserRegisteredTo();
                if (licenseee != null)
                    System.err.println("SpaceBase licensed to: " + licenseee);

                break;
            }
            case LICENSE_INVALID:
                throw new Error("LICENSE ERROR: Invalid license (" + validationStatus + ")");
            case LICENSE_EXPIRED:
                throw new Error("LICENSE ERROR: License expired on " + license.getLicenseText().getLicenseExpireDate() + " (" + validationStatus + ")");
            case LICENSE_MAINTENANCE_EXPIRED:
                throw new Error("LICENSE ERROR: License maintenance expired on " + license.getLicenseText().getLicenseMaintenanceExpireDate() + " (" + validationStatus + ")");
            case INCORRECT_SYSTEM_TIME:
                throw new Error("LICENSE ERROR: License validation failed due to incorrect system time (" + validationStatus + ")");
            case MISMATCH_HARDWARE_ID:
                throw new Error("LICENSE ERROR: License hardware ID mismatch: (" + validationStatus + ")");
            case MISMATCH_PRODUCT_ID:
            case MISMATCH_PRODUCT_EDITION:
            case MISMATCH_PRODUCT_VERSION:
                throw new Error("LICENSE ERROR: License product mismatch (" + validationStatus + ")");
            default:
                throw new Error("LICENSE ERROR: Unknown license status (" + validationStatus + ")");
        }
    }

    /**
     * Checks the expiry date again against the local clock; a license with no expiry date always
     * passes.
     */
    private static void checkExpiration() {
        final Date expiration = license.getLicenseText().getLicenseExpireDate();
        if (expiration != null) {
            System.err.println("SpaceBase license expiration date: " + expiration);
            final Date now = new Date();
            if (now.after(expiration))
                throw new RuntimeException("LICENSE ERROR: License has expired");
        }
    }

    /**
     * Reads "max-elements" from the signed features: "5000" is printed and returned as 5000, "0"
     * is returned without a message, and a missing feature gives -1. A non-numeric value throws
     * NumberFormatException, which the static block turns into a shutdown.
     */
    private static int checkLimit() {
        final String me = license.getLicenseText().getCustomSignedFeature("max-elements");

        final int num = (me != null ? Integer.parseInt(me) : -1);
        if (num > 0)
            System.err.println("SpaceBase maximum elements allowed: " + num);
        return num;
    }

    /**
     * Prints the exception class and message, then exits with status 1.
     */
    private static void initError(Throwable t) {
        System.err.println("Error initializing SpaceBase (" + t.getClass().getName() + "): " + t.getMessage());
        System.err.println("Shutting JVM down");
        System.exit(1);
    }

    private static void warnAssertionsEnabled() {
        if (Debug.isAssertionsEnabled())
            System.err.println("SPACEBASE WARNING: SpaceBase assertions are enabled. This may harm performance.");
    }

    private static void warnClientCompiler() {
        final String vm = System.getProperty("java.vm.name");
        // Matches only VM names that contain both "HotSpot" and "Client".
        if (vm != null && vm.contains("HotSpot") && vm.contains("Client"))
            System.err.println("SPACEBASE WARNING: You are using the HotSpot client VM to run SpaceBase. This is not recommended as it harms performance. Please use the server VM.");
    }

    private static void warnDebugMode() {
        if (Debug.isDebug()) {
            final String fileName = Debug.getDumpFile();

            // A null or whitespace-only dump file name gives the warning about no dump file.
            if (fileName == null || fileName.trim().equals(""))
                System.err.println("SPACEBASE WARNING: running in debug mode but no error log dump file is specified.");
            else
                System.err.println("SPACEBASE RUNNING IN DEBUG MODE");
        }
    }

    /**
     * Decodes the stream as UTF-8 and returns its whole contents as a string.
     */
    public static String slurp(final InputStream is) throws IOException {
        final char[] buffer = new char[1024];
        final StringBuilder out = new StringBuilder();
        // try-with-resources closes the reader, and with it the given stream, even when reading
        // fails.
        try (final Reader in = new InputStreamReader(is, "UTF-8")) {
            for (;;) {
                // Reads up to 1024 characters at a time; -1 marks the end of the stream.
                int rsz = in.read(buffer, 0, buffer.length);
                if (rsz < 0)
                    break;
                out.append(buffer, 0, rsz);
            }
        }
        return out.toString();
    }

    /**
     * Private so the class is used only through its static members.
     */
    private Init() {
    }
}
