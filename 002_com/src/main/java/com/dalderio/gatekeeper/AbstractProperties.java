/*
 * Wraps a properties file in an Apache Commons Configuration reloading builder, creating an empty
 * file first when none exists, with auto-save on so changes made through the configuration are
 * written back to the file. The constructor loads the configuration once and then calls
 * onConfigurationLoaded, which subclasses can override. When reloading is requested, a shared
 * daemon thread asks the builder each minute whether the file changed. A change resets the
 * builder, and a listener then reloads the volatile configuration field and calls the hook again.
 * The typed getters read that field and fall back to defaults when a value cannot be converted.
 */
package com.dalderio.gatekeeper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractProperties {
    
    // Single shared daemon thread that polls all reloadable properties files; it does not hold up the exit.
    private static final ScheduledExecutorService SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Properties Reloader");
        thread.setDaemon(true);
        return thread;
    });
    
    /**
     * getClass() names the concrete subclass, so log lines show which properties class wrote them.
     */
    final Logger log = LoggerFactory.getLogger(getClass());  
    final String filePath ;
    final ReloadingFileBasedConfigurationBuilder<FileBasedConfiguration> builder;
    /**
     * Volatile because the reloader thread replaces this reference while request threads read it
     * through the getters.
     */
    volatile Configuration configuration;
    
    AbstractProperties(String filePath) {
        this(filePath, false);
    }
    
    AbstractProperties(String filePath, boolean reloadPropertiesFile) {
        this.filePath = filePath;
        File propertiesFile = new File(filePath);
        if (!propertiesFile.exists()) {
            try {
                log.info("Creating properties file: {}", filePath);
                FileUtils.touch(propertiesFile);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Parameters params = new Parameters();
        builder = new ReloadingFileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class)
            .configure(params.fileBased().setFile(propertiesFile));
        // With auto-save, every property change made through the configuration is written to the
        // file straight away.
        builder.setAutoSave(true);
        if (reloadPropertiesFile) {
            // The first check runs one minute after construction and then every minute; all
            // instances share one thread, so a slow check delays the others.
            SINGLE_THREAD_EXECUTOR.scheduleAtFixedRate(() -> builder.getReloadingController().checkForReloading(null), 1, 1, TimeUnit.MINUTES);
            builder.addEventListener(ConfigurationBuilderEvent.ANY, (ConfigurationBuilderEvent event) -> {
                // The listener is registered for every builder event but acts only on RESET, which
                // the builder fires when the reloading controller detects a changed file.
                if (ConfigurationBuilderEvent.RESET.equals(event.getEventType())) {
                    log.info("{} changed", filePath);
                    try {
                        configuration = builder.getConfiguration();
                        onConfigurationLoaded();
                    } catch (Exception e) {
                        log.error("Error reloading " + filePath, e);
                    }
                }
            });
        } 
        // Load up for first time and handle failures.
        try {
            // A failure in the first load is rethrown unchecked, so the object is never
            // constructed without a configuration.
            configuration = builder.getConfiguration();
            onConfigurationLoaded();
        } catch (ConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
    
    protected int getInt(String propertyKey, int defaultValue) {
        try {
            // A missing key returns the default; a value that cannot be converted throws a runtime
            // exception, which is caught below and also yields the default.
            return configuration.getInt(propertyKey, defaultValue);
        } catch (RuntimeException e) {
            log.error("Error parsing property={}; from file={}; returning default value of: {}",
                propertyKey, filePath, defaultValue);
            return defaultValue;
        }
    }
    
    protected long getLong(String propertyKey, long defaultValue) {
        try {
            return configuration.getLong(propertyKey, defaultValue);
        } catch (RuntimeException e) {
            log.error("Error parsing property={}; from file={}; returning default value of: {}",
                propertyKey, filePath, defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * Missing and unparseable values both give false, and unlike the numeric getters a parse
     * failure is not logged.
     */
    protected boolean getBoolean(String propertyKey) {
        try {
            return configuration.getBoolean(propertyKey, false);
        } catch (RuntimeException e) {
            return false;
        }
    }
    
    /**
     * Also called from the superclass constructor, before subclass field initializers have run, so
     * overrides must not depend on subclass fields at that point.
     */
    void onConfigurationLoaded() {
        log.info("{} loaded", filePath);
    }
}
