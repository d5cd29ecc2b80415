/*
 * Resolves a user's distinguished name through a native library that is loaded once, when the
 * class initializes. lookupDistinguishedName adds the LDAP prefix to the domain if it is missing,
 * then calls lookupDn with the password after RssUtil.demangle. It turns the single result string
 * into a map holding exactly one entry, either DN_KEY or ERROR_KEY. A failure to load the library
 * is only logged, so lookups still run and come back with an error entry.
 */
package rss.sc;

import com.dalderio.util.NativeUtils;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDirectoryLookupService {
    private static final Logger LOG = LoggerFactory.getLogger(ActiveDirectoryLookupService.class);
    public static final String DOMAIN_KEY = "domain";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String DN_KEY = "dn";
    public static final String CREDID_KEY = "credId";
    public static final String ERROR_KEY = "errorMessage";
    private static final String LDAP_PREFIX = "LDAP://";
    private static final String CN_KEY_EQ = "CN=";

    static {
        // Unpack the native AD libraries and load the stub from a writable library path
        String libPath = System.getProperty("java.library.path");
        // The first library is only unpacked into the JRE's bin directory. The stub is unpacked to
        // a writable path and loaded by the name that unpacking returns. Any failure here is
        // swallowed, and it is logged as an error only on Windows.
        try {
            String writableLibDir = NativeUtils.findWritableLibPath(libPath);
            NativeUtils.unpackLibraryFromJar("/AD.dll", System.getProperty("java.home") + File.separator + "bin");
            String adStub = NativeUtils.unpackLibraryFromJar("/Adstub.dll", writableLibDir);
            System.loadLibrary(adStub);
        } catch (Throwable t) {
            LOG.info("Java Library Path: {}", libPath);
            if (RssUtil.isWindows()) {
                LOG.error("Unable to load windows native libraries for AD DN Lookup", t);
            }
        }
    }

    /**
     * On success it returns true and puts the lookup path in result[0]; on failure it returns
     * false and puts an error text there.
     */
    native boolean lookupDn(String ldapDomain, String username, String password, String[] result);

    public Map<String, String> lookupDistinguishedName(String ldapDomain, String username, String mangledPassword) {
        Map<String, String> returnParams = new HashMap<>(3);
        try {
            if (!ldapDomain.startsWith(LDAP_PREFIX)) {
                ldapDomain = LDAP_PREFIX + ldapDomain;
            }

            String[] result = new String[1];
            boolean valid = lookupDn(ldapDomain, username, RssUtil.demangle(mangledPassword), result);
            if (valid) {
                String dn = result[0].substring(ldapDomain.length() + 1);
                if (!dn.toUpperCase().startsWith(CN_KEY_EQ)) {
                    returnParams.put(ERROR_KEY, "Invalid DN returned: " + result[0]);
                } else {
                    returnParams.put(DN_KEY, dn);
                }
            } else {
                returnParams.put(ERROR_KEY, result[0]);
            }
        } catch (Exception e) {
            // A null domain or a result that is too short to cut ends up here, and the exception
            // message becomes the error entry.
            returnParams.put(ERROR_KEY, e.getMessage());
        } catch (Throwable t) {
            LOG.error("Unable to execute lookupDn from dll file", t);
            returnParams.put(ERROR_KEY, "Unable to lookup DN due to an error: " + t.getMessage());
        }
        return returnParams;
    }
}
