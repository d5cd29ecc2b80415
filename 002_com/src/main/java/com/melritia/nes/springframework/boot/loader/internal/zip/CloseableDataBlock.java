package com.melritia.nes.springframework.boot.loader.internal.zip;

import java.io.Closeable;

/**
 * A {@link DataBlock} that can be closed.
 */
interface CloseableDataBlock extends DataBlock, Closeable {
}
