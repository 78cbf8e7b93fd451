package com.lanvebex.iPLMDictionaryUnification;

import com.lanvebex.iPLMDictionaryUnification.implementation.files.IPLMDictionaryWrapper;
import com.lanvebex.iPLMDictionaryUnification.interfaces.IPLMDictionaryPackageItf;
import com.lanvebex.plmdictionary.model.PLMDictionary;
import com.lanvebex.plmdictionary.model.PLMDictionaryManager;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateEvent;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdateListener;
import com.lanvebex.plmdictionary.model.PLMDictionaryTenantUpdater;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.jsystem.util.Sys;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MQLExecParams;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract factory for the creation of the stream describing the dictionary<br/>
 * The class provides all methods/data shared between the child implementations.
 */
public abstract class IPLMDictionaryStreamifier {
    protected static final Logger logger = LoggerFactory.getLogger(IPLMDictionaryStreamifier.class);

    private static IPLMDictionaryStreamifier instance;

    static {
        // The variable holds 300 seconds in milliseconds. The env value is read as seconds and
        // multiplied by 1000, so "60" gives 60000. A missing or non-numeric value keeps the
        // default.
        long delay = 300000L;
        try {
            delay = Long.parseLong(Sys.getEnv("IPLMDictionaryStreamifierDelay")) * 1000L;
        } catch (NumberFormatException | NullPointerException ignored) {
            // Default value
        }


        String implementation = Sys.getEnv("IPLMDictionaryStreamifierImplementation");
        // String.valueOf turns an unset variable into "null", so it matches the first case. Any
        // other unknown name throws during class initialization, and the class then cannot be
        // used.
        switch (String.valueOf(implementation)) {
            case "null":
                // No implementation configured: fall through to the fast one
                implementation = "fast";
            // The "null" case falls through into this one on purpose. The name is reassigned
            // first, so the debug log shows "fast".
            case "fast":
                instance = new IPLMDictionaryStreamifierFast(delay);
                break;
            case "nextGen":
                instance = new IPLMDictionaryStreamifierNextGen(delay);
                break;
            // The refactor and legacy implementations take no delay, so the configured value only
            // affects fast and nextGen.
            case "refactor":
                instance = new IPLMDictionaryStreamifierLegacyRefactor();
                break;
            case "legacy":
                instance = new IPLMDictionaryStreamifierLegacy();
                break;
            default:
                throw new IllegalStateException("Unknow IPLMDictionaryStreamifier implementation");
        }
        logger.debug("Register tenant updater listener for implementation {}", implementation);
        // This listener is registered once, when the class loads. It forwards every tenant in the
        // event to the active implementation.
        PLMDictionaryTenantUpdater.addTenantUpdateListener(new PLMDictionaryTenantUpdateListener() {
            @Override
            public void tenantUpdateDone(PLMDictionaryTenantUpdateEvent event) {
                // The event maps are raw, so the keys are cast to String. The same key is used to
                // look up both the timestamp and the admin changes.
                for (String key : (Set<String>) (Set) event.getUpdatedTenantsWithNewTS().keySet()) {

                    // Keys have the form {tenant}_{suffix}, only the tenant is needed
                    String tenantName = key.substring(0, key.lastIndexOf("_"));
                    String newTimeStamp = (String) event.getUpdatedTenantsWithNewTS().get(key);
                    String adminChanges = (String) event.getUpdatedTenantsWithAdminChanges().get(key);

                    // Always go through the singleton accessor
                    IPLMDictionaryStreamifier.get().tenantUpdate(tenantName, newTimeStamp, adminChanges);
                }
            }
        });
    }

    /**
     * Method to access to the singleton's instance.
     *
     * @return The instance of the used streamifier implementation
     */
    public static IPLMDictionaryStreamifier get() {
        // Set once in the static initializer and never reassigned.
        return instance;
    }


    /**
     * Method to invalidate the dictionary for the given event and tenant.
     *
     * @param context The MQL context used for the invalidation
     * @param event   The event that caused the dictionary invalidation
     * @param tenant  The tenant concerned by the invalidation
     */
    public abstract void invalidate(Context context, int event, String tenant);


    /**
     * Method to create the stream corresponding to the dictionary's definition.
     *
     * @param context          The MQL context used to create the datas
     * @param addedPackages    The {@link List} of {@link String} representing the packages to append to the stream
     * @param ignoredPackages  The {@link List} of {@link String} representing the packages to exclude of the stream
     * @param output           The {@link Writer} to write the stream into
     * @throws IOException     If an error occurs while writing data to the {@link Writer}
     * @throws MatrixException An exception occurred during the method's execution
     */
    public abstract void buildDefinitionStream(Context context, List<String> addedPackages, List<String> ignoredPackages, Writer output) throws IOException, MatrixException;

    public abstract void buildKeysStream(Context context, Writer output) throws IOException;


    /**
     * Method to create the stream corresponding to the keys that are used for dictionary's configuration.
     *
     * @param params The parameters used to create the stream
     * @param output The {@link Writer} to write the stream into
     * @throws IOException     If an error occurs while writing data to the {@link Writer}
     * @throws MatrixException An exception occurred during the method's execution
     */
    public abstract void buildEnvStream(List<String> params, Writer output) throws IOException, MatrixException;

    protected IPLMDictionaryPackageItf getPackage(Context ctx, String packageName) throws MatrixException {
        return new IPLMDictionary().getPackage(ctx, packageName);
    }

    protected static boolean isMetadataCompileEnabled() {
        return PLMDictionaryManager.isMetadataCompileEnabled();
    }

    protected String getVersionAdminFromDatabase(Context ctx, String defHash) throws MatrixException {
        return PLMDictionaryManager.getVersionAdminChanges(ctx, defHash);
    }

    protected String getVersionAdminFromPLMCache(Context ctx, String defHash) throws MatrixException {
        return PLMDictionaryManager.getDynamicDictionaryAdminChanges(ctx, PLMDictionary.getDictionary().getDictionaryTenant(defHash));
    }


    protected String getDynamicDictionaryTimeStampFromPLMCache(Context ctx) throws Exception {
        return new IPLMDictionaryWrapper().getDynamicDictionaryTimeStamp(ctx);
    }

    protected String getDynamicDictionaryTimeStampFromDatabase(Context ctx, String dicoDefHash) throws MatrixException {
        String timeStamp = PLMDictionaryManager.getDynamicDictionaryTimeStamp(ctx);
        // A null or "0" timestamp is treated as absent, and the definition hash is returned in its
        // place.
        return timeStamp == null || timeStamp.equals("0") ? dicoDefHash : timeStamp;
    }


    protected String getAdminPLMDictionaryKey(Context ctx, String key) throws Exception {
        return PLMDictionaryManager.getAdminPLMDictionaryKey(ctx, key);
    }


    protected boolean updatePLMDictionaryKey(Context ctx, String key) throws Exception {
        return PLMDictionaryManager.updatePLMDictionaryKey(ctx, key);
    }

    protected byte[] getIRPCCustoStream(Context ctx) {
        return new IPLMDictionaryWrapper().getIRPCCustoStream(ctx);
    }

    protected String getAdminKey(Context ctx) {
        return new IPLMDictionaryWrapper().getAdminKey(ctx);
    }

    protected long getMetadataKey(Context ctx) {
        return new IPLMDictionaryWrapper().getMetadataKey(ctx);
    }

    protected static void invalidateDynDico(Context context, int event, String tenant) throws FrameworkException {
        PLMDictionaryManager.invalidateDynDico(context, event, tenant);
    }

    /**
     * Both values are computed on the first call and cached for the life of the instance. They are
     * never reset, so later changes to the system properties are not seen.
     */
    private String releaseHash = null;
    private String releaseVersion = null;

    protected String getDictionaryReleaseVersion(Context ctx) throws MatrixException {
        if (releaseHash == null) {
            try {
                // Matches lines such as "property[appVersion...].value = X". Group 1 is the
                // property name and group 2 the value, which may be empty.
                Pattern pattern = Pattern.compile("^\\s*property\\[((?:(?:featureVersion)|(?:appVersion)|(?:appSchema)).*)\\]\\.value\\s*=\\s*(\\S*)\\s*$");
                String[] lines = MQLExecParams.getParams()
                                              .setCmd("print program \"eServiceSystemInformation.tcl\" select property.value ;")
                                              .exec(ctx)
                                              .split("\n");

                // Java platforms are required to support MD5, so the catch below only wraps a
                // checked exception.
                MessageDigest md5Digit = MessageDigest.getInstance("MD5");
                // Matching lines are sorted by property name so the hash does not depend on the
                // MQL output order. Name and value bytes are fed with no separator.
                Arrays.stream(lines)
                      .map(pattern::matcher)
                      .filter(Matcher::matches)
                      .sorted(Comparator.comparing(matcher -> matcher.group(1)))
                      .forEach(matcher -> {
                          md5Digit.update(matcher.group(1).getBytes(StandardCharsets.UTF_8));
                          md5Digit.update(matcher.group(2).getBytes(StandardCharsets.UTF_8));
                      });

                // The 16 digest bytes become 32 uppercase hex characters; for example, byte 0xA3
                // gives "A3". Masking with 0xf keeps negative bytes in range.
                StringBuilder sb = new StringBuilder(32);
                char[] hexaValues = "0123456789ABCDEF".toCharArray();
                for (byte by : md5Digit.digest()) {
                    sb.append(hexaValues[(by >> 4) & 0xf]).append(hexaValues[by & 0xf]);
                }
                releaseHash = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new MatrixException(e);
            }
        }

        if (releaseVersion == null) {
            // Non-alphanumeric runs are removed and the result is uppercased; for example,
            // "ab.c-1" becomes "ABC1".
            releaseVersion = PLMDictionaryManager.getDictionaryReleaseVersion(ctx, releaseHash)
                                                 .replaceAll("[^a-zA-Z0-9]+", "")
                                                 .toUpperCase(Locale.ROOT);
        }
        // A version ending in HF9999 is not returned itself. Each call then asks the database for
        // the admin changes of the release hash.
        return releaseVersion.endsWith("HF9999")
               ? getVersionAdminFromDatabase(ctx, releaseHash)
               : releaseVersion;
    }

    protected Collection<String> buildPLMDictionaryStream(Context ctx, List<String> packages, List<String> ignored, Writer output) throws IOException {
        return new IPLMDictionaryWrapper().buildDictionaryStream(packages, ignored, output, ctx);
    }

    /**
     * Called once per updated tenant by the static listener, which ignores the returned flag.
     */
    protected abstract boolean tenantUpdate(String tenantName, String newTimeStamp, String adminChanges);

}
