package com.dalderio.util.classic;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jregex.util.io.PathPattern;

/**
 *
 * Legacy class
 *
 * Adds a zip feature to jregex PathPattern
 * 
 */
@Deprecated
public class LegacyLogArchiver {

    // Attributes
    private String filename = null;
    private OutputStream outStream = null;
    private final ArrayList<String> logList = new ArrayList<>();
    private final ArrayList<String[]> stripPathList = new ArrayList<>();

    /**
     * Constructor
     * @param zipFilename - zip file written when no output stream is given
     * @param outputStream - output stream [optional]
     */
    public LegacyLogArchiver(String zipFilename, OutputStream outputStream) {

        // Init vars
        filename = zipFilename;
        outStream = outputStream;

    }
    
    /**
     * addLog
     * @param logPath - one PathPattern compatible 
     *        string path to add to archive
     */
    public synchronized void addLog(String logPath) {

        // Add the log to our list
        logList.add(logPath);

    }

   /**
    * @brief Changes the given path with the replacement path for the
    *        zip file
    * @param path - search
    * @param replacePath - replace with this
    */
    public synchronized void replacePath(String path, String replacePath) {

        // Add the path mapping
        stripPathList.add(new String[]{ RssUtil.appendFileSeparator(path), RssUtil.appendFileSeparator(replacePath) });

    }

    /**
     * createZipFile()
     * @return String path to file (same as filename)
     * @throws IOException - I/O exception error
     */
    public synchronized String createZipFile()
            throws IOException
    {

        // Replace with simple labels
        replacePath(RssUtil.getUserHomeDir(), "Home");
        // These labels are added again on every call. Duplicates do not change the result because
        // stripPrefix keeps the longest match, and ties keep the first.
        replacePath(RssUtil.getSlinkSwDir(), "SLinkSW");
        replacePath(RssUtil.getJavaHomeDir(), "Java");

        // Init vars
        byte[] buf = new byte[1024];
        // One buffer is reused for every file.
        try {
    
            // Create ZIP file output streams
            ZipOutputStream out = new ZipOutputStream((outStream != null) ? outStream : new FileOutputStream(filename));

            // Walk all logs in our mask and generate zip entry
            for (int logIndex=0; logIndex<logList.size(); logIndex++) {

                // PathPattern to get pattern matched files
                PathPattern pp = new PathPattern((RssUtil.convertPath(logList.get(logIndex))));
                File[] files = pp.files();

                // Loop thru all files for this log
                for (int fileIndex=0; fileIndex<files.length; fileIndex++) {

                    // Add zip entry and write its contents
                    try (FileInputStream in = new FileInputStream(files[fileIndex])) {

                        // Compress the file
                        ZipEntry ze = new ZipEntry(stripPrefix(files[fileIndex].toString()));
                        // Keeps the source file's modification time on the entry.
                        ze.setTime(files[fileIndex].lastModified());

                        // Add ZIP entry to output stream and write file
                        out.putNextEntry(ze);
                        int len;
                        // read returns -1 at end of file; 0 cannot occur with a non-empty buffer.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }

                        // Thats all
                        out.closeEntry();

                    } catch (FileNotFoundException fne) {
                        System.out.println("File not found: " + files[fileIndex].getName());
                    } catch (Throwable te) {
                        // Per-file failures, including a duplicate entry name, are printed and the
                        // remaining files are still added.
                        System.out.println("Exception for file " + files[fileIndex].getName() + ": " + te.getMessage());
                    }
                }
            }

            // Add properties file (all system/JVM properties)
            out.putNextEntry(new ZipEntry("jvm.properties"));
            System.getProperties().store(out, "Dump of JVM System Properies");
            out.closeEntry();

            // Finish
            if (outStream!=null) {
                // A caller's stream is only finished, not closed; a file stream opened here is
                // closed.
                out.finish();
            } else {
                out.close();
            }

        // I/O exception
        } catch (IOException ioe) {
            throw ioe;

        // Other ...
        } catch(Throwable t) {
            // Non-I/O errors are printed and swallowed, and the file name is still returned.
            t.printStackTrace();
        }

        // Return the log file
        return filename;

    }

   /**
    * Replaces the longest matching path prefix with its simple label.
    */
    private String stripPrefix(String path) {

        // Search the list for a match
        String[] match = null;
        for (int i=0; i<stripPathList.size(); i++) {

            // Is it a match?
            String[] pathMap = stripPathList.get(i);
            // The longest matching prefix wins. Example: with "/a/" mapped to "Home/" and "/a/sw/"
            // mapped to "SLinkSW/", "/a/sw/x.log" becomes "SLinkSW/x.log".
            if (path.startsWith(pathMap[0]) && (match == null || pathMap[0].length() > match[0].length())) {
                match = pathMap;
            }
        }

        // Replaced with simple label
        if (match != null) {
            path = match[1] + path.substring(match[0].length());
        }

        // Return the stripped path
        return path;

    }

}
