package com.melritia.nes.springframework.boot.loader.internal.zip;

/**
 * A block of zip data; {@link CloseableDataBlock} adds closing to it.
 */
interface DataBlock {
}
