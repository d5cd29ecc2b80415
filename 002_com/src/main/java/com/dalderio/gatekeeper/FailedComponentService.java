/*
 * Loads, once at construction, the components recorded as failed under the context directory's
 * upgrade/failedComponents folder and exposes them as one Properties object. Each file ending in
 * ".failed" contributes entries keyed by the component name, which is the file name before
 * ".failed".
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class FailedComponentService {
    private static final Logger LOG = LoggerFactory.getLogger(FailedComponentService.class);
    private final Properties failedComponents = new Properties();
    private final String upgradeDir;

    public FailedComponentService(@Value("${contextDir}") String contextDir) {
        upgradeDir = RssUtil.appendFileSeparator(contextDir)  + "upgrade" + File.separator;
        readFailedComponents();
    }

    private void readFailedComponents() {
        String failedComponentsDirPath = upgradeDir + "failedComponents" + File.separator;
        File failedComponentsDir = new File(failedComponentsDirPath);
        // When the folder is missing it is created and nothing is loaded, since a new folder holds
        // no records; a failed mkdirs is only logged.
        if (!failedComponentsDir.exists()) {
            if (!failedComponentsDir.mkdirs()) {
                LOG.error("The failed components directory does not exist, unable to create it");
            }
            return;
        }

        File[] failedFiles = failedComponentsDir.listFiles((dir, filename) -> filename.endsWith(".failed"));

        // listFiles returns null if the folder cannot be read, which leaves the collection empty.
        if (failedFiles != null) {
            for (File file : failedFiles) {
                String componentName = file.getName();
                componentName = componentName.substring(0, componentName.indexOf(".failed"));
                Properties componentFailedProps = new Properties();
                RssUtil.loadProperties(componentFailedProps, file.getAbsolutePath());
                for (String key: componentFailedProps.stringPropertyNames()) {
                    String value = componentFailedProps.getProperty(key);
                    failedComponents.setProperty(componentName, value);
                }
                LOG.debug("Loaded {} failed component properties from {}", componentFailedProps.size(), file.getName());
            }
        }
    }

    /**
     * Returns the shared field itself, so a change made by one caller is seen by every other user
     * of this service.
     */
    public Properties getFailedComponents() {
        return failedComponents;
    }
}
