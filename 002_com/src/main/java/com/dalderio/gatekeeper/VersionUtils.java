/*
 * Tracks the installed component versions and the running Gatekeeper version, and works out which
 * downloads an upgrade needs. At construction it loads components.properties from the context
 * directory and merges in any .installed marker files left in upgrade/componentVersions. It then
 * drops legacy entries, saves the result, and reads the bundled VERSION.TXT.
 * getRequiredComponentUpgrades compares these local versions with what the server reports and
 * returns download entries, ending any non-empty list with upgrade.jar. setComponentStatus writes
 * the marker files that the next readComponentVersions call folds back in.
 */
package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import rss.message.RssLogin;
import rss.scbase.RssScBase;

@Service
public class VersionUtils {
    private static final Logger LOG = LoggerFactory.getLogger(VersionUtils.class);

    /**
     * Removed from the map after the markers are merged, so these entries are never written back
     * to components.properties, even if a marker names them.
     */
    private static final Set<String> LEGACY_COMPONENTS_TO_IGNORE = Collections.singleton("jetty");

    private final IgnoreUpgradesProperties ignoreUpgradesProperties;

    /**
     * Source of the bundled version text. The Spring constructor reads /VERSION.TXT from the
     * classpath, while the other constructor lets a caller supply any stream.
     */
    private final Supplier<InputStream> versionTextSupplier;
    private final Properties componentVersions = new Properties();
    private final String contextDir;
    private final String upgradeDir;
    /**
     * Stays null if reading the version text fails, which makes upgradeRequired answer false.
     */
    private String gatekeeperVersion;

    @Autowired
    VersionUtils(@Value("${contextDir}") String contextDir, IgnoreUpgradesProperties ignoreUpgradesProperties) {
        this(ignoreUpgradesProperties, contextDir, () -> Gatekeeper.class.getResourceAsStream("/VERSION.TXT"));
    }

    VersionUtils(IgnoreUpgradesProperties ignoreUpgradesProperties,
            @Value("${contextDir}") String contextDir,
            Supplier<InputStream> versionTextSupplier) {
        this.ignoreUpgradesProperties = ignoreUpgradesProperties;
        // Passed through appendFileSeparator because later code joins file names directly onto it,
        // and upgradeDir is built from it.
        this.contextDir = RssUtil.appendFileSeparator(contextDir);
        this.upgradeDir = this.contextDir + "upgrade" + File.separator;
        this.versionTextSupplier = versionTextSupplier;

        // Both loads run in the constructor, so the bean is populated before any caller uses it.
        readComponentVersions();
        writeComponentVersion();
    }

    /**
     * Rebuilds componentVersions with the saved properties first and the marker overrides second,
     * so a freshly installed version replaces the one in the file. Example: a file agent.installed
     * holding "3.1.0\n" sets agent=3.1.0 and is then deleted.
     */
    void readComponentVersions() {
        // Read the component versions file
        RssUtil.loadProperties(componentVersions, this.contextDir + "components.properties");

        // Check to see if we have any components that need to be processed
        String componentVersionsDirPath = upgradeDir + "componentVersions" + File.separator;
        File componentVersionsDir = new File(componentVersionsDirPath);

        // If the component directory did not exist, create one, otherwise, look for components that need to be
        // processed
        if (!componentVersionsDir.exists()) {
            if (!componentVersionsDir.mkdirs()) {
                LOG.error("The component directory does not exist, unable to create it");
            }
        } else {
            // A null listing skips the merge, but the saved properties are still rewritten below.
            File[] installed = componentVersionsDir.listFiles((dir, filename) -> filename.endsWith(".installed"));
            if (installed != null) {
                for (File file : installed) {
                    String component = file.getName();
                    // The marker's file name minus ".installed" is the component key, so
                    // "agent.installed" gives "agent".
                    component = component.substring(0, component.indexOf(".installed"));
                    String version = RssUtil.readTextFile(componentVersionsDirPath + file.getName());
                    if (version == null) {
                        LOG.error("Failed to read Version file " + componentVersionsDirPath + file.getName());
                    } else {
                        this.componentVersions.put(component, version.trim());
                        // Deleted only after a successful read; an unreadable marker stays on disk
                        // and is seen again on the next load.
                        FileUtils.deleteQuietly(new File(componentVersionsDirPath + file.getName()));
                    }
                }
            }
        }

        LEGACY_COMPONENTS_TO_IGNORE.forEach(componentVersions::remove);

        // Saved after the markers and legacy removals are applied, so the file holds the merged
        // state once the consumed markers are gone.
        RssUtil.storeProperties(componentVersions, this.contextDir + "components.properties", "Component Versions");

    }

    /**
     * An unfiltered ${project.version} placeholder marks a development build: it gets "DEV" and
     * does not overwrite the VERSION.TXT copy in the context directory.
     */
    private void writeComponentVersion() {
        File versionText = new File(contextDir + "VERSION.TXT");

        try (InputStream is = versionTextSupplier.get()) {
            String gatekeeperVersion = IOUtils.toString(is, StandardCharsets.UTF_8).trim();
            if (StringUtils.equals(gatekeeperVersion, "${project.version}")) {
                this.gatekeeperVersion = "DEV";
            } else {
                FileUtils.writeStringToFile(versionText, gatekeeperVersion, StandardCharsets.UTF_8);
                this.gatekeeperVersion = gatekeeperVersion;
            }

        } catch (IOException e) {
            LOG.error("Failed to read Version file: {}", e.getMessage());
        }

    }

    /**
     * True only when both versions are known and the local Gatekeeper version ranks below the
     * server's.
     */
    private boolean upgradeRequired(String serverComponentVersion) {
        if (gatekeeperVersion == null || serverComponentVersion == null) {
            return false;
        }
        return RssUtil.compareVersions(gatekeeperVersion, serverComponentVersion) < 0;
    }

    private boolean usesSystemJava() {
        // Looks for a java directory beside the context directory (contextDir/../java); when it is
        // absent, the system Java is taken to be in use.
        return !new File(this.contextDir + File.separator + ".." + File.separator + "java").isDirectory();
    }

    /**
     * Lists downloads whose server version is newer than the local one. An ignored server version
     * returns an empty list, discarding even the securelink entry added just before. The java
     * component is skipped when no bundled java directory exists, and a component missing from the
     * map compares as the empty string.
     */
    List<RssLogin.Component> getRequiredComponentUpgrades(RssScBase cm) {
        List<RssLogin.Component> files = new ArrayList<>();

        String serverVersion = cm.getServerComponentVersion();
        if (upgradeRequired(serverVersion)) {
            files.add(new RssLogin.Component("securelink", null, "upgrade/securelink.war"));
        }

        if (ignoreUpgradesProperties.isVersionIgnored(serverVersion)) {
            LOG.trace("Ignoring Gatekeeper and Component upgrades for Gatekeeper version: {}", serverVersion);
            return Collections.emptyList();
        }

        for (Map.Entry<String, RssLogin.Component> componentEntry : cm.getRssLogin().getComponents()
                .entrySet()) {
            RssLogin.Component component = componentEntry.getValue();
            if ("java".equals(component.getName()) && usesSystemJava()) {
                LOG.info("Skipping Java upgrade because the system-installed Java is being used");
            } else {
                String componentVersionLocal = getVersionOf(component.getName());
                String componentVersionOnServer = component.getVersion();

                if (RssUtil.compareVersions(componentVersionLocal, componentVersionOnServer) < 0) {
                    // Paths are placed under platforms/: "win/agent.zip" becomes
                    // "platforms/win/agent.zip", while "platforms/win/agent.zip" is kept
                    // unchanged.
                    if (!component.getFile().startsWith("platforms/")) {
                        files.add(new RssLogin.Component(component.getName(), component.getVersion(),
                                "platforms/" + component.getFile()));
                    } else {
                        files.add(component);
                    }
                }
            }
        }

        // Force upgrade.jar to be downloaded last.
        if (files.size() > 0) {
            files.add(new RssLogin.Component("upgrade", null, "upgrade/upgrade.jar"));
        }

        return files;
    }

    /**
     * Takes the extension from the first dot, so "agent.tar.gz" gives ".tar.gz"; a name with no
     * dot gives the empty string.
     */
    private String getExtension(String file) {
        if (!file.contains(".")) {
            return "";
        }

        return file.substring(file.indexOf("."));
    }

    /**
     * Moves the downloaded file in upgradeDir to a name built from the component name plus the
     * download's extension, replacing any file already there. Example: name "agent" with file
     * "platforms/win/agent_win.tar.gz" moves upgrade/agent_win.tar.gz to upgrade/agent.tar.gz. A
     * failed move is logged, not thrown.
     */
    void renameComponentToUniversalName(RssLogin.Component component) {
        String downloadName = FilenameUtils.getName(component.getFile());
        String universalName = FilenameUtils.getBaseName(component.getName()) + getExtension(downloadName);
        File universalNameFile = new File(upgradeDir + universalName);
        File downloadNameFile = new File(upgradeDir + FilenameUtils.getName(downloadName));
        try {
            Files.move(downloadNameFile.toPath(), universalNameFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.error("Could not move " + downloadNameFile.getPath() + " to " + universalNameFile + ":", e);
        }
    }

    /**
     * Writes the version to upgrade/componentVersions/<name><status>. A status of ".installed"
     * creates the marker that readComponentVersions consumes on the next load.
     */
    void setComponentStatus(RssLogin.Component component, String status) {
        RssUtil.writeTextFile(
                upgradeDir + "componentVersions" + File.separator + component.getName() + status,
                component.getVersion());
    }

    /**
     * Returns an empty string, not null, for an unknown component.
     */
    String getVersionOf(String component) {
        return (String) componentVersions.getOrDefault(component, "");
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers affect this service.
     */
    public Properties getComponentVersions() {
        return componentVersions;
    }

    public String getGatekeeperVersion() {
        return gatekeeperVersion;
    }

    void setGatekeeperVersion(String gatekeeperVersion) {
        this.gatekeeperVersion = gatekeeperVersion;
    }

    /**
     * Drops everything from the first hyphen onward, so "150.2.0-beta" is compared as "150.2.0",
     * then reports whether the version ranks below 200.0.0.
     */
    static boolean isGk1Version(String version) {
        int idx = version.indexOf("-");
        if (idx != -1) {
            version = version.substring(0, idx);
        }

        return RssUtil.compareVersions(version.trim(), "200.0.0") < 0;
    }

}
