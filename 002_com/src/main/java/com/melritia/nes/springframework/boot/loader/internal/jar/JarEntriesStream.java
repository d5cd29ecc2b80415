package com.melritia.nes.springframework.boot.loader.internal.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarInputStream;

/**
 * Reads the entries of a jar from a stream, one after the other.
 */
class JarEntriesStream extends JarInputStream {

    JarEntriesStream(InputStream in) throws IOException {
        super(in);
    }
}
