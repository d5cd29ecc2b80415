package com.melritia.nes.springframework.boot.loader.internal.jar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;

import jregex.util.io.PathPattern;

class NesBootLoaderJarCompatibilityTest {

    @Test
    void readsTheEntriesAndManifestOfARealJar() throws Exception {
        // Assumes jregex is on the class path as a jar file, not a folder, so both readers open
        // the same real archive.
        File jar = new File(PathPattern.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // The name of PathPattern's class file as an entry inside the jar.
        String probe = PathPattern.class.getName().replace('.', '/') + ".class";
        List<String> names = new ArrayList<>();
        byte[] probeBytes = null;
        try (NesBootLoaderJarCompatibility.JarEntriesStream in = new NesBootLoaderJarCompatibility.JarEntriesStream(new FileInputStream(jar));
                JarFile jarFile = new JarFile(jar)) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                names.add(e.getName());
                if (e.getName().equals(probe)) {
                    // Must be read here, before the next getNextJarEntry call, which moves the
                    // stream past this entry.
                    probeBytes = in.readAllBytes();
                }
            }
            // Manifests compare equal by their main and per-entry attributes.
            assertEquals(jarFile.getManifest(), in.getManifest());
            // a jar stream hands the manifest (and its META-INF/ folder before it) over as getManifest, not as entries
            assertEquals(jarFile.stream().map(JarEntry::getName).filter(n -> !n.equals("META-INF/") && !n.equals(JarFile.MANIFEST_NAME)).toList(), names);
            try (InputStream probeIn = jarFile.getInputStream(jarFile.getEntry(probe))) {
                // The stream's bytes must match the JarFile's bytes for the same entry.
                assertArrayEquals(probeIn.readAllBytes(), probeBytes);
            }
        }
    }
}
