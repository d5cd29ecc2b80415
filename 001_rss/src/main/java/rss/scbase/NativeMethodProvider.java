/*
 * Declares the native hooks for creating and deleting a virtual interface by id, plus a shared
 * default that turns a raw native callback array into a VirtualInterfaceOperationResult.
 * Implementations can route native output through parseVirtualInterfaceCallbackResult so every
 * caller sees the same success flag, message and host.
 */
package rss.scbase;

import com.dalderio.util.RssUtil;

public interface NativeMethodProvider {
    /**
     * Outcome of a virtual interface operation; its fields are set only by the constructor and
     * read through the getters.
     */
    public static class VirtualInterfaceOperationResult {
        boolean success;
        String resultMessage;
        String resultHost;

        public VirtualInterfaceOperationResult(String resultMessage, String resultHost, boolean success) {
            this.resultMessage = resultMessage;
            this.resultHost = resultHost;
            this.success = success;
        }

        public String getResultMessage() {
            return resultMessage;
        }

        public String getResultHost() {
            return resultHost;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Expects {message, host}. The checks run in order. A null array or a wrong length fails with
     * an explanatory message and an empty host. A non-empty host that is not an IP address fails
     * and keeps that host. A non-empty message with an empty host fails, carrying the message as
     * the error. Anything else succeeds with the message and host as given.
     */
    default VirtualInterfaceOperationResult parseVirtualInterfaceCallbackResult(String[] callbackResult) {
        if (callbackResult == null) {
            return new VirtualInterfaceOperationResult("Native VI callback returned null", "", false);
        }

        if (callbackResult.length != 2) {
            return new VirtualInterfaceOperationResult("Expected two elements in VI callback result, but got " + callbackResult.length, "", false);
        }

        if (RssUtil.isNotEmptyString(callbackResult[1]) && !RssUtil.isIPAddress(callbackResult[1])) {
            return new VirtualInterfaceOperationResult("Expected a valid IP address as the host, but got " + callbackResult[1], callbackResult[1], false);
        }

        if (RssUtil.isNotEmptyString(callbackResult[0]) && RssUtil.isEmptyString(callbackResult[1])) {
            return new VirtualInterfaceOperationResult(callbackResult[0], callbackResult[1], false);
        } else {
            String message = callbackResult[0];
            String virtualInterfaceIP = callbackResult[1];

            return new VirtualInterfaceOperationResult(message, virtualInterfaceIP, true);
        }
    }

    VirtualInterfaceOperationResult createVirtualInterface(String id);

    VirtualInterfaceOperationResult deleteVirtualInterface(String id);
}
