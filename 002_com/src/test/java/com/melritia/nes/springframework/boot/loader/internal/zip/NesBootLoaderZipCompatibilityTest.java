package com.melritia.nes.springframework.boot.loader.internal.zip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

class NesBootLoaderZipCompatibilityTest {

    @Test
    void inflatesTheDataOfARealZipEntry() throws Exception {
        // Highly repetitive text, so the deflated data is far shorter than the 14,500 bytes it
        // expands to.
        byte[] content = "BOOT-INF/lib/spring-core.jar\n".repeat(500).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("BOOT-INF/classpath.idx"));
            out.write(content);
        }
        // the entry's deflated data follows its local header (30 bytes, the name, the extra field)
        ByteBuffer header = ByteBuffer.wrap(zip.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 26 and 28 hold the name and extra-field lengths. For example, the 22-byte name
        // puts data at 52 plus the extra length.
        int dataStart = 30 + header.getShort(26) + header.getShort(28);
        // Runs to the end of the archive. The inflater must stop at the end of the deflate stream,
        // not at the end of the input.
        InputStream data = new ByteArrayInputStream(zip.toByteArray(), dataStart, zip.size() - dataStart);

        // Set to true because zip entries hold raw deflate data with no zlib header.
        Inflater inflater = new Inflater(true);
        // Given the uncompressed size, so available() can report the bytes still to come.
        try (InputStream in = new NesBootLoaderZipCompatibility.ZipInflaterInputStream(data, inflater, content.length)) {
            assertEquals(content.length, in.available());
            assertArrayEquals(content, in.readAllBytes());
            assertEquals(0, in.available());
        } finally {
            // The test created the inflater, so it frees it here after the stream is closed.
            inflater.end();
        }
    }
}
