/*
 * Checks usable space on registered paths against a minimum in mebibytes. addPath registers each
 * path once with a publish flag; execute measures every existing path, passes a
 * LowDiskSpaceException for each low one to onError, and sums usable and total bytes of the
 * published paths only. The AtomicLongs act as counters the lambda can update, since captured
 * locals must be effectively final.
 */
package com.dalderio.gatekeeper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskSpaceMonitor implements Monitor {

    private final static Logger logger = LoggerFactory.getLogger(DiskSpaceMonitor.class);
    private final Map<File, Boolean> pathsToCheck = new ConcurrentHashMap<>();

    public static final String AVAILABLE_SPACE_KEY = "site.availableDiskspace";
    public static final String TOTAL_SPACE_KEY = "site.totalDiskspace";

    private final int minMBi;

    public DiskSpaceMonitor(int minMBi) {
        this.minMBi = minMBi;
    }

    /**
     * A missing path is neither measured nor reported low. Integer division floors the byte count:
     * with a threshold of 10, 10,485,759 usable bytes gives 9 and counts as low, while 10,485,760
     * gives 10 and does not.
     */
    private boolean isUnderThreshold(File path, BiConsumer<Long, Long> callback) {
        if (!path.exists()) {
            logger.debug("Will not check space for {} because it does not exist", path.getAbsolutePath());
            return false;
        }

        final long usableSpace = path.getUsableSpace();
        final long totalSpace = path.getTotalSpace();

        callback.accept(usableSpace, totalSpace);

        return (usableSpace / (1024L * 1024L)) < minMBi;
    }

    public boolean addPath(File path, boolean publishToServer) {
        // A repeat registration is rejected and the first publish flag is kept.
        if(pathsToCheck.containsKey(path))
            return false;
        logger.debug("Adding {}. Publish to server: {}", path.getAbsolutePath(), publishToServer);
        pathsToCheck.put(path, publishToServer);
        return true;
    }

    @Override
    public Map<String, Object> execute(Consumer<RuntimeException> onError) {
        AtomicLong available = new AtomicLong();
        AtomicLong total = new AtomicLong();

        logger.trace("Checking free space...");

        for (Map.Entry<File, Boolean> entry : pathsToCheck.entrySet()) {
            if (isUnderThreshold(entry.getKey(), (usableBytes, totalBytes) -> {
                if (entry.getValue()) {
                    available.addAndGet(usableBytes);
                    total.addAndGet(totalBytes);
                }
            })
            ) {
                onError.accept(new LowDiskSpaceException("Disk space under " + minMBi + "MB on the partition containing " + entry.getKey().getAbsolutePath()));
            }
        }

        Map<String, Object> totals = new HashMap<>();
        // An empty map comes back when no published path was measured or their summed total is
        // zero.
        if(total.get() > 0) {
            totals.put(AVAILABLE_SPACE_KEY, available.get());
            totals.put(TOTAL_SPACE_KEY, total.get());
        }

        return totals;
    }
}
