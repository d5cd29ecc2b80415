package com.melritia.nes.springframework.boot.loader.internal.jar;

import java.io.IOException;
import java.io.InputStream;

/**
 * Aggregate the compatibility classes for the 
 * JAR archive loader functionality.
 */
public class NesBootLoaderJarCompatibility {

    /**
     * Public access to the internal {@code JarEntriesStream}.
     */
    public static class JarEntriesStream extends com.melritia.nes.springframework.boot.loader.internal.jar.JarEntriesStream {
        
        /**
         * Create a new {@link JarEntriesStream} instance.
         * 
         * @param in the source input stream
         * @throws IOException
         */
        public JarEntriesStream(InputStream in) throws IOException {
            // Only widens visibility. The stream passes straight to the internal class, with no
            // added behaviour.
            super(in);
        }
    }
}
