/*
 * Keeps at most one log viewer per listener: a click brings back the current FileFrame while it is
 * active, and otherwise opens a new one on the current log file.
 */
package rss.scbase;

import com.dalderio.util.classic.RssLogger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class LogButtonActionListener implements ActionListener {
    private String logFile;
    private FileFrame frameLog;
    private final RssLogger log;
    
    public LogButtonActionListener(String logFile, RssLogger log) {
    	this.log = log;
      this.logFile = logFile;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
      if (frameLog != null && frameLog.isActive())  {
    	  frameLog.refresh();
      }
      else {
        frameLog = new FileFrame("Diagnostic Log", logFile, log);
      }
    }
    /**
     * Takes effect only when the next frame is created; a frame that is already open keeps
     * following the old file.
     */
    public void setLogFile(String logFile) {
    	this.logFile = logFile;
    }
  }
