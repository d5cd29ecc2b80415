package com.melritia.nes.springframework.boot.loader.internal.zip;

import java.io.InputStream;
import java.util.zip.Inflater;

/**
 * Compatibility classes for the ZIP archive loading capabilities.
 */
public class NesBootLoaderZipCompatibility {

    /**
     * Public access to the internal {@code ZipInflaterInputStream}.
     */
    public static class ZipInflaterInputStream extends com.melritia.nes.springframework.boot.loader.internal.zip.ZipInflaterInputStream {
        
        /**
         * Create a new {@link ZipInflaterInputStream} instance.
         * @param inputStream the source input stream
         * @param inflater the inflater
         * @param size the size of the uncompressed data
         */
        public ZipInflaterInputStream(InputStream inputStream, Inflater inflater, int size) {
            // Only widens visibility. All arguments pass unchanged to the internal stream.
            super(inputStream, inflater, size);
        }
    }
}
