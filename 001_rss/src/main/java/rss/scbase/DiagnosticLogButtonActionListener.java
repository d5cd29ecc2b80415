/*
 * Handles a button click by asking the user where to save a zip, packing the configured log files
 * into it through LogArchiver, and, when an upload URL was given, sending the finished archive
 * from a background thread. The five-argument constructor first chains to the three-argument one,
 * which sets the logger, the file list and the name prefix, and then stores the upload settings.
 * The inner runnable reads the outer uploadUrl and sessionId when it runs, so those fields are
 * shared between the click handler and the upload thread.
 */
package rss.scbase;

import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.LogArchiver;
import com.dalderio.util.classic.RssLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

public class DiagnosticLogButtonActionListener implements ActionListener {
	private final RssLogger log;
	private final String[] logFilesToZip;
	/**
	 * Default name prefix, kept when the constructor receives a null or empty file name.
	 */
	private String fileName = "securelink_logs";
	private URL uploadUrl = null;
	private String sessionId = null;
	private Thread uploadThread;

	public DiagnosticLogButtonActionListener(RssLogger log, String[] logFilesToZip, String fileName, String sessionId,
			URL uploadUrl) {

		this(log, logFilesToZip, fileName);
		this.uploadUrl = uploadUrl;
		this.sessionId = sessionId;
	}

	public DiagnosticLogButtonActionListener(RssLogger log, String[] logFilesToZip, String fileName) {
		this.log = log;
		this.logFilesToZip = logFilesToZip;
		if (fileName != null && !"".equals(fileName)) {
			this.fileName = fileName;
		}
	}

	public void actionPerformed(ActionEvent ae) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Throwable thr) {
			// ok to ignore
		}

		JFileChooser chooser = new JFileChooser();
		// The suggested name is the prefix, an underscore, today's date as yyyy-MM-dd, then
		// ".zip"; with the default prefix that gives "securelink_logs_<date>.zip".
		chooser.setSelectedFile(new File(fileName + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".zip"));

		if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Nothing happens when the dialog is cancelled or closed; only an approved choice
			// builds an archive.
			String diagLogFile = chooser.getSelectedFile().getAbsolutePath();
			log.info("Generating Log Archive: " + diagLogFile);

			try {
				LogArchiver archiver = new LogArchiver(diagLogFile);
				for (int i = 0; i < logFilesToZip.length; i++) {
					archiver.addLog(logFilesToZip[i]);
				}

				String archiveName = archiver.createZipFile();
				// Only one upload runs at a time: a click while the previous upload thread is
				// still alive still writes the archive but does not upload it.
				if (uploadUrl != null && (uploadThread == null || !uploadThread.isAlive())) {
					// Uploads the name returned by createZipFile, not the path the user picked, so
					// any name LogArchiver derives is the one that gets sent.
					uploadThread = new Thread(new UploadRunnable(Arrays.asList(new File(archiveName))));
					uploadThread.start();

				}
			} catch (Exception e) {
				e.printStackTrace();
				log.error("Caught Exception creating Diagnostic Logs: " + e);
			}
		}
	}

	/**
	 * Thread for uploading the generated diagnostic zip file to the upload URL
	 *
	 */
	private class UploadRunnable implements Runnable {
		private final List<File> filesToSend;

		public UploadRunnable(List<File> filesToSend) {
			this.filesToSend = filesToSend;
		}

		/**
		 * Runs on the upload thread; an IOException from the upload is only logged and is not
		 * passed back to the click handler.
		 */
		public void run() {
			try {
				RssUtil.uploadFilesToUploadAction(uploadUrl, filesToSend, sessionId);
			} catch (IOException e) {
				log.error("Unable to upload the diagnostic zip to the Upload Action" + e);
			}
		}
	}
}
