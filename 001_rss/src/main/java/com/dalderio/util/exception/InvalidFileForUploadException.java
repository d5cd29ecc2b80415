/*
 * Unchecked exception whose message names the upload path that was rejected.
 */
package com.dalderio.util.exception;

public class InvalidFileForUploadException extends RuntimeException {

    public InvalidFileForUploadException(String filename) {
        super("Invalid file path provided for uploading logs: " + filename);
    }
}
