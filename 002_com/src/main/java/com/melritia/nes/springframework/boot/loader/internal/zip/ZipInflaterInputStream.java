package com.melritia.nes.springframework.boot.loader.internal.zip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Inflates the raw deflated data of one zip entry whose uncompressed size is known.
 */
class ZipInflaterInputStream extends InflaterInputStream {

    private int available;
    private boolean extraByteGiven = false;

    ZipInflaterInputStream(InputStream inputStream, Inflater inflater, int size) {
        super(inputStream, inflater, Math.max(512, Math.min(size, 65536)));
        this.available = size;
    }

    @Override
    public int available() throws IOException {
        return Math.max(available, 0);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            available -= n;
        }
        return n;
    }

    /** A raw (nowrap) inflater may need one byte past the data; give it a dummy one at the end of the input. */
    @Override
    protected void fill() throws IOException {
        try {
            super.fill();
        } catch (EOFException e) {
            if (extraByteGiven) {
                throw e;
            }
            extraByteGiven = true;
            buf[0] = 0;
            len = 1;
            inf.setInput(buf, 0, len);
        }
    }
}
