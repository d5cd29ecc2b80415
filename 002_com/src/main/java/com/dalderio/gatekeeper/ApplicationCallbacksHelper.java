package com.dalderio.gatekeeper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationCallbacksHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationCallbacksHelper.class);
    
    /**
     * Tries a registered application for pKey first. If none is found and pKey equals the
     * gatekeeper's own permKey, the primary process is started; any other unknown key returns
     * false.
     */
    public boolean connect(IGatekeeper gk, final String pKey, String serverLocalInterface, byte[] sessionPrivateKey) {
        // data validation
        if (pKey == null) {
            LOG.error("Received null permKey. Cannot start application");
             return false;
        }
        // find Application object
        IApplication app = gk.findApplication(pKey);
        // try main application
        if (app == null && !pKey.equals(gk.getPermKey())) {
            LOG.error("Could not find application with permKey: {}", pKey);
            return false;
        }
        if (app == null) {
            LOG.info("Starting the primary application with permKey: {}", pKey);
            return gk.startProcess(pKey);
        } else {
            if (LOG.isDebugEnabled()) {
                // Key material goes to the log only at debug level, and then masked.
                LOG.debug("Starting the application with permKey: {}, privateKey: {}", pKey, sanitizeKey(sessionPrivateKey));
            } else {
                LOG.info("Starting the application with permKey: {}", pKey);
            }
            return app.start(serverLocalInterface, sessionPrivateKey);
        }
    }
    
    /**
     * Masks a private key, keeping at most its last 8 bytes as text.
     * Keys of 20 bytes or fewer are fully masked.
     * @param privateKey Bytes array to sanitize
     * @return "****" followed by the kept tail bytes
     */
    static String sanitizeKey(byte[] privateKey) {
        if (privateKey.length <= 20) {
            return "****";
        }
        // Keep at most the last 8 bytes (a tenth of the key length)
        int leakSize = Math.min(8, privateKey.length / 10);
        return "****" + new String(privateKey, privateKey.length - leakSize, leakSize);
    }
}
