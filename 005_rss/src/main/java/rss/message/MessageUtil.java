/*
 * Gathers host details: an OS version string and the local host name. On Linux or Unix,
 * getOSVersion walks a chain of release files, then uname output, then the runtime's reported
 * version. Elsewhere it takes RssUtil.getOsVersion directly. The helpers return "" on failure so
 * the chain can test each step with equals("").
 */
package rss.message;

import com.dalderio.util.RssUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtil
{
    private static final Logger LOG = LoggerFactory.getLogger(MessageUtil.class);
    private static final String SYSTEM_RELEASE = "/etc/system-release";
    private static final String OS_RELEASE = "/etc/os-release";
    private static final String LSB_RELEASE = "/etc/lsb-release";

    public static String getOSVersion()
    {
        String version;

        // Both checks are case-insensitive substring matches on the OS name: "nux" for Linux
        // names, "nix" for Unix names.
        if (isLinux() || isUnix())
        {
            version = getDistro(); // Handle Linux/Unix in special way
        }
        else
        {
            version = RssUtil.getOsVersion();
        }

        return version;
    }

    private static boolean isLinux()
    {
        return RssUtil.getOsName().toLowerCase().contains("nux");
    }

    private static boolean isUnix()
    {
        return RssUtil.getOsName().toLowerCase().contains("nix");
    }

    private static String getDistro()
    {
        String distro;

        // Try OS_RELEASE first, then LSB_RELEASE, to pull the distro
        if (!(distro = readReleaseFileProperty(OS_RELEASE, "PRETTY_NAME")).equals(""))
        {
            return distro;
        }
        else if (!(distro = readReleaseFileProperty(LSB_RELEASE, "DISTRIB_DESCRIPTION")).equals(""))
        {
            return distro;
        }
        // If 'SYSTEM_RELEASE' exists, use it to pull the distro
        else if (!RssUtil.isEmptyString(distro = RssUtil.readTextFile(SYSTEM_RELEASE)))
        {
            return distro;
        }
        // If none of these exist, use 'uname -a'
        else if (!(distro = execute("uname -a")).equals(""))
        {
            return distro;
        }

        // Reached only when every source above came back empty.
        return RssUtil.getOsVersion();
    }

    /**
     * Runs the command and returns its standard output, or "" when starting or reading it throws
     * IOException. Standard error is not read, and the exit status is not checked.
     */
    protected static String execute(final String command)
    {
        Process process;
        String result = "";
        InputStream inputStream = null;

        try
        {
            process = Runtime.getRuntime().exec(command);
            inputStream = process.getInputStream();

            // Output lines are joined with "\n" and the final line break is dropped; for example,
            // two lines "a" and "b" become "a\nb".
            result = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

        }
        catch (IOException e)
        {
            LOG.error("Error executing command {}: {}", command, e);
        }
        finally
        {
            RssUtil.close(inputStream);
        }

        return result;
    }

    /**
     * Parses the file as key=value Java Properties and removes every double quote from the value.
     * Example: PRETTY_NAME="Example OS 1.0" yields Example OS 1.0. A missing file, a missing key
     * or a read error yields "".
     */
    protected static String readReleaseFileProperty(String releaseFilePath, String propertyToGet)
    {
        String result = "";
        File propertyFile = new File(releaseFilePath);

        if (!propertyFile.exists())
        {
            return result;
        }

        Properties releaseProps = new Properties();
        try (FileInputStream in = new FileInputStream(propertyFile))
        {
            releaseProps.load(in);
            result = releaseProps.getProperty(propertyToGet, "").replace("\"", "");
        }
        catch (FileNotFoundException e)
        {
            LOG.error("Can't find file {}: {}", releaseFilePath, e);

        }
        catch (IOException e)
        {
            LOG.error("Error reading file {}: {}", releaseFilePath, e);
        }

        return result;
    }

    public static String getLocalHostName()
    {
        try
        {
            InetAddress addr = InetAddress.getLocalHost();
            String fullName = addr.getCanonicalHostName();
            // Prefers the canonical (fully qualified) name, falls back to the plain host name when
            // it is empty, and returns null when the local host cannot be resolved.
            return (RssUtil.isEmptyString(fullName)) ? addr.getHostName() : fullName;
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }
}
