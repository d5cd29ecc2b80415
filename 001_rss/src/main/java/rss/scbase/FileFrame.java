/*
 * Shows a text file in a read-only scrolling window and keeps appending lines as they are written,
 * in the manner of tail. The constructor opens the reader and starts a worker thread on run(),
 * which calls readLine in a loop and sleeps one second whenever no line is ready, until
 * frameActive goes false. shutdown can be called from window closing, from a failed open, from a
 * worker error, or from a failed sleep; it is synchronized and guarded by frameActive, so its
 * cleanup happens once.
 */
package rss.scbase;

import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.RssLogger;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FileFrame extends JFrame implements Runnable {
    private final JTextArea textArea;
    private BufferedReader inFile;
    private Thread worker = null;
    /**
     * Cleared only in shutdown; this ends the worker loop and turns refresh into a no-op.
     */
    private boolean frameActive = true;
    
    public FileFrame(String title, String filename, RssLogger log) {
        super(title);
        setSize(600, 400);
        textArea = new JTextArea(40, 80);
        textArea.setEditable(false);
        getContentPane().add(new JScrollPane(textArea));
        setVisible(true);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                shutdown();
            }
        });
        
        try {
            inFile = new BufferedReader(new FileReader(filename));
            
            worker = new Thread(this);
            worker.start();
            
        } 

        catch (FileNotFoundException e) {
            log.error("Unable to find the file:" + filename);
            shutdown();
        } 
        catch (Exception e) {
            e.printStackTrace();
            shutdown();
        }            
    }
    
    public void run() {
        String line = null;
        
        try {

	        while (frameActive) {
	            if (inFile != null)
	            line = inFile.readLine();
	
	            if (line != null) {
	                textArea.append(line + "\n");
	            }
	            else {
	            	// When the sleep reports false, worker is cleared first so that shutdown's
	            	// interrupt call gets null instead of the thread that is making the call.
	            	if (!RssUtil.sleep(1000)) {
	            		worker = null;
	            		shutdown();	
	            	}
	            }
	        }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            shutdown();
        }
    }
    
    synchronized public void shutdown() {
    	if (frameActive) {
    		// The interrupt wakes the worker from its one-second sleep, and frameActive false then
    		// stops its loop.
    		RssUtil.interruptThread(worker);
    		frameActive = false;
    		this.getContentPane().setVisible(false);
    		dispose();
    		RssUtil.close(inFile);
    	}
    }

    public boolean isActive() {
    	return frameActive;
    }
    
    /**
     * Brings a minimised or hidden window back; after shutdown it does nothing, which is why
     * LogButtonActionListener builds a new frame then.
     */
    public void refresh() {
       if (frameActive) {
    	   this.setState(Frame.NORMAL);
    	   this.getContentPane().setVisible(true);
       }
    }
}
