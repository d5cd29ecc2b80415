package com.dalderio.util.classic;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jregex.util.io.PathPattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogArchiver provides functionality <br/>
 * to create zip file <br/>
 * with logs inside and jvm.properties
 */
public class LogArchiver {

    private final String filename;
    private final List<String> logPathsList = new ArrayList<>();
    private final Map<String,String> replacePathMaps = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(LogArchiver.class);
    private String baseDir;
    
    /**
     * This constructor initializes filename
     * 
     * @param logFilename String
     *                    filename of output zip file, may include a path <br/>
     *                    e.g. logFilename="output" <br/>
     *                    Extension ".zip" will be added automatically if missing
     */
    public LogArchiver (String logFilename) {
        // Example: "output" becomes "output.zip", and "Logs.ZIP" is kept because the check ignores
        // case. Null or empty becomes "", which createZipFile rejects.
        this.filename = ((logFilename==null || logFilename.isEmpty()) ?
                "" :
                (logFilename.toLowerCase().endsWith(".zip") ? logFilename : logFilename + ".zip"));
        baseDir = "";
    }

    /**
     * This method returns a filename 
     * of zip file to create
     * 
     * @return String
     *         String filename
     */
    public String getFilename () {
        return this.filename;
    }

    /**
     * This method sets base directory; files are stored<br/>
     * inside the zip with paths relative to "baseDir".<br/>
     * If it is empty, only the file name is used.
     * 
     * @param baseDir String
     */
    public void setBaseDir (final String baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * addLog adds strings to add to zip <br/>
     * being convertable to any of the <br/>
     * PathPatterns and/or pure filenames
     * 
     * @param logPaths String...
     *                 one or more strings to add, each is converted <br/>
     *                 to PathPattern compatible string path, <br/>
     *                 a string may contain wildcards 
     *                 e.g. "/dir/subdir/*.log"
     */
    public synchronized void addLog(final String... logPaths) {
        for (String log : logPaths) {
            logPathsList.add(sanitizeFileSeparator(log));
        }
    }

     /**
      * replacePathMaps replaces given path <br/>
      * with the replacement path for the zip file
      * @param key - search - must be named e.g. "HOME", "SLINKSW", "JAVADIR", "TMPDIR"
      * @param pathToReplace - replace ${key} with this
      */
    public synchronized void addReplacePathMaps(final String key, final String pathToReplace) {
        String refactoredKey = RssUtil.appendFileSeparator("${" + key + "}");
        // putIfAbsent means the first mapping for a key wins. Maps added before createZipFile
        // override the defaults added there.
        replacePathMaps.putIfAbsent(refactoredKey, RssUtil.appendFileSeparator(pathToReplace));
    }

    /**
     * createZipFile()<br/>
     * 1. check if dirs for zip file and all its <br/> 
     *    parents exist and if not - creates them<br/>
     * 2. add the strings as paths into zip file<br/>
     * 3. add JVM properties file into zip file<br/>
     * 4. finish
     * 
     * @return String
     *         filename with .zip extension
     * 
     * @throws IOException
     */
    public String createZipFile()
            throws IOException
    {
        checkFilenameParentDir();
        // Runs on every call; repeats are harmless because of putIfAbsent.
        addReplacePathDefaultMaps();

        try (
                final FileOutputStream zipFileOutputStream = new FileOutputStream(Paths.get(this.getFilename()).toString());
                final ZipOutputStream zipOutputStream = new ZipOutputStream(zipFileOutputStream)
        )
        {
            for (String log : logPathsList) {
                String refactoredLog = changeLogPrefix(log);

                addAssociatedLogs(refactoredLog, zipOutputStream);
            }
            // Written last, after all log entries.
            addJvmPropertiesToZipFile(zipOutputStream);
        }
        catch (Exception exception){
            // Any failure, including an unmatched or invalid pattern, becomes an IOException
            // carrying only the message.
            throw new IOException("Unable to create zip file: " + exception.getMessage());
        }
        return Paths.get(this.getFilename()).toString();
    }

    /**
     * Writes the zip archive into the given stream; the stream is closed afterwards
     */
    public void writeZipFileIntoOutputStream (OutputStream outputStream)
            throws IOException
    {
        addReplacePathDefaultMaps();

        try {
            // Closing the zip stream also closes the caller's stream.
            try (
                final ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream)
            ) {
                for (final String log : logPathsList) {
                    final String refactoredLog = changeLogPrefix(log);
                    addAssociatedLogs(refactoredLog, zipOutputStream);
                }
                addJvmPropertiesToZipFile(zipOutputStream);
            }
        }
        catch (Exception exception){
            throw new IOException("Unable to write zip file into OutputStream: " + exception.getMessage());
        }
    }

    /**
     * Converts forward slashes to the platform file separator.
     */
    String sanitizeFileSeparator(String log) {
        return log.replace("/", File.separator);
    }

    private void addReplacePathDefaultMaps() {
        addReplacePathMaps("HOME", RssUtil.getUserHomeDir());
        addReplacePathMaps("SLINKSW", RssUtil.getSlinkSwDir());
        addReplacePathMaps("JAVADIR", RssUtil.getJavaHomeDir());
        addReplacePathMaps("TMPDIR", RssUtil.getTempDir());
    }

    private void checkFilenameParentDir()
            throws IOException
    {
        if (this.filename.isEmpty()) {
            // Checked before any file is opened, so an empty name never creates an output file.
            throw new CreatingFolderWithEmptyFilenameException();
        }

        // getParent is null for a bare name such as "out.zip", which is then written to the
        // working directory.
        Path parentDir = Paths.get(this.filename).getParent();

        try {
            if (parentDir != null && !parentDir.toFile().exists()) {
                Files.createDirectories(parentDir);
            }
        }
        catch (Exception e){
            throw new IOException("Unable to create dir" + parentDir.toString());
        }
    }

    private String changeLogPrefix(String logPath) {
        // HashMap order is unspecified. When several keys match, which one is used is not fixed.
        for (Map.Entry<String, String> map : replacePathMaps.entrySet()) {
            // Keys look like "${HOME}" plus a separator, so the log path must start with that
            // token followed by the separator.
            if (logPath.startsWith(map.getKey())) {
                 return addPrefix(stripPrefixFromString(logPath, map.getKey()), map.getValue());
            }
        }
        return logPath;
    }

    private String stripPrefixFromString(String stringToStrip, String prefix){
        if (!stringToStrip.startsWith(prefix)) {
            return stringToStrip;
        }
        return stringToStrip.substring(prefix.length());
    }
    private String addPrefix(String stringToModify, String prefix){
        return prefix + stringToModify;
    }

    private void addAssociatedLogs(String regexPath, ZipOutputStream zipFileOutputStream)
            throws Exception
    {
        PathPattern pathPattern = new PathPattern(regexPath);
        File[] logsThatFitThePattern = pathPattern.files();

        for (File log : logsThatFitThePattern) {
            addFileToZip(zipFileOutputStream, log.getPath());
        }

        // No match is only a warning; the archive is still written.
        if(logsThatFitThePattern.length == 0){
            LOG.warn("Cannot find associated log to path expression: {}", regexPath);
        }
    }

    private void addFileToZip(ZipOutputStream zipFileOutputStream, String fileToAdd)
            throws Exception
    {
        File fileToZip = new File(fileToAdd);
        // With baseDir empty, /var/log/app/a.log is stored as "a.log". With baseDir "/var/log" it
        // becomes "app/a.log". baseDir and file paths must both be absolute or both relative, or
        // relativize throws and the whole archive fails.
        Path filePath = fileToZip.toPath();
        /* if you didn't set base directory
         * and want it does calculation relative to it's parent folder
         * just calculate a path relative to it's parent */
        Path relativePath = baseDir.isEmpty() ? filePath.getParent().relativize(filePath) : Paths.get(baseDir).relativize(filePath);
        try (
            final FileInputStream fileToZipStream = new FileInputStream(fileToZip)
        )
        {
            // ZipOutputStream rejects a repeated entry name. Two matched files with the same
            // relative name, or one named jvm.properties, abort the archive.
            zipFileOutputStream.putNextEntry(new ZipEntry(relativePath.toString()));

            int bytesRead;
            byte[] buffer=new byte[1024];

            while ((bytesRead=fileToZipStream.read(buffer))>0) {
                zipFileOutputStream.write(buffer,0,bytesRead);
            }

            zipFileOutputStream.closeEntry();
        }
    }

    private void addJvmPropertiesToZipFile(ZipOutputStream zipFileOutputStream)
            throws IOException
    {
        zipFileOutputStream.putNextEntry(new ZipEntry("jvm.properties"));
        System.getProperties().store(zipFileOutputStream, "Dump of JVM System Properties");
        zipFileOutputStream.closeEntry();
    }

    public static class CreatingFolderWithEmptyFilenameException extends IOException{
        public CreatingFolderWithEmptyFilenameException() {
            super("Cannot create a folder with an empty filename.");
        }
    }
}
