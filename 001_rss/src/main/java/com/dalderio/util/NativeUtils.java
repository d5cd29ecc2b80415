package com.dalderio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Unpacks native libraries packed in the jar so that they can be loaded.
 */
public final class NativeUtils {

    private NativeUtils() {
    }

    /** The first folder of the library path (entries separated as in java.library.path) that can be written. */
    public static String findWritableLibPath(String libPath) throws IOException {
        for (String dir : RssUtil.defaultString(libPath).split(File.pathSeparator)) {
            if (!dir.isEmpty() && new File(dir).isDirectory() && new File(dir).canWrite()) {
                return dir;
            }
        }
        throw new IOException("No writable folder in library path: " + libPath);
    }

    /**
     * Copies the jar resource (e.g. "/Adstub.dll") into the folder and answers the library name
     * to give to System.loadLibrary ("Adstub").
     */
    public static String unpackLibraryFromJar(String resource, String dir) throws IOException {
        String fileName = resource.substring(resource.lastIndexOf('/') + 1);
        try (InputStream in = NativeUtils.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Resource not found in jar: " + resource);
            }
            Files.copy(in, new File(dir, fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        int dot = fileName.lastIndexOf('.');
        return (dot > 0) ? fileName.substring(0, dot) : fileName;
    }
}
