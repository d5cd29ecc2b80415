/*
 * Shows a text file in a read-only window and keeps appending lines as the file grows. The
 * constructor builds the window and then starts a worker thread that runs run. That thread reads
 * lines until the end of the file and then polls once a second. shutdown can be called when the
 * window closes, by the worker, or after a failed open. It stops the worker, disposes the window
 * and closes the reader.
 */
package rss.sc;

import com.dalderio.util.RssUtil;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class FileFrame
    extends
        JFrame
    implements
        Runnable
{
    private final JTextArea textArea;
    private BufferedReader inFile;
    private Thread worker = null;
    /**
     * Cleared only in shutdown. Once false, it ends the worker loop, and later shutdown and
     * refresh calls do nothing.
     */
    private boolean frameActive = true;

    public FileFrame(String title, String filename) {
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
            File f = new File(filename);
            inFile = new BufferedReader(new FileReader(f));
            worker = new Thread(this);
            worker.start();
        } catch (Exception e) {
            e.printStackTrace();
            shutdown();
        }
    }

    public void run() {
        try {
            while (frameActive) {
                String line;
                if ((line = inFile.readLine()) != null){
                    textArea.append(line + "\n");
                } else {
                    // At the end of the file the worker waits a second and reads again. If
                    // RssUtil.sleep returns false, the worker clears its own reference before
                    // shutting down, so shutdown does not interrupt it.
                    if (!(RssUtil.sleep(1000))) {

                        worker = null;
                        shutdown();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            shutdown();
        }
    }

    /**
     * Synchronized and guarded by frameActive, so the window and the reader are released once even
     * when the worker and the window-close event both call it.
     */
    public synchronized void shutdown() {

        if (frameActive) {
            RssUtil.interruptThread(worker);
            frameActive = false;
            getContentPane().setVisible(false);
            dispose();
            RssUtil.close(inFile);
        }
    }

    public boolean isActive() {
        return frameActive;
    }

    public void refresh() {
        if (frameActive) {
            setState(Frame.NORMAL);
            getContentPane().setVisible(true);
        }
    }
}
