package rss.scbase;

import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.MonitorCallback;
import com.dalderio.util.RssUtil;
import com.dalderio.util.StringUtil;

import java.io.InputStream;
import java.net.Socket;

import rss.message.RssLogin;

/**
 * Monitor callback on an FTP control channel. It audits connects and closes, asks the server to
 * fix up passive and PORT data ports, tracks the current directory from 257 replies, and audits
 * file operations.
 */
public class MonitorFTPAudit implements MonitorCallback {
	RssLogin rssLogin;
	private final RssScBase base;
	private String currentDir = "/";
	private String renameFrom;
	private String mappedPortStr;
	private final int mappedPort;
	
	
	public MonitorFTPAudit(RssLogin login, RssScBase scBase, String mappedPortStr) {
		this.rssLogin = login;
		this.base = scBase;
		this.mappedPortStr = mappedPortStr;
		// mappedPort is parsed before the null replacement below, so it always comes from the
		// string that was passed in.
		this.mappedPort = RssUtil.str2int(mappedPortStr);
        if (mappedPortStr == null) {
            this.mappedPortStr = "mappedPortIsNull";
        }
	}
	
	public void setServerSocket(Socket socket) {
	
	}
	
	public InputStream HookInputStream(int chid, String host, int port, InputStream s) {
		return s;
	}
	
	public boolean Callback(Monitor monitor, byte[] selectionBuf, String pattern, boolean upDown, int channelID, String IPaddress) {

        // A null buffer means a connection event. A channelID of -1 is the open; any other value
        // is the close, which is audited with the byte counts.
        if (selectionBuf == null) {
            // connect begin or connect end callback. 
            if (channelID == -1) {
            	base.portConnectAudit.auditOpen(mappedPort, base.userId);
            }
            else {
            	base.portConnectAudit.auditClose(mappedPort, base.userId, monitor.up_bytes(), monitor.down_bytes());
            }
        	return true;
        }
        
		String selection = new String(selectionBuf);

        // The pattern characters identify which monitored pattern matched. These tests read
        // indexes 1 and 2, so every pattern must be at least three characters long.
        if ((pattern.charAt(2) == '7') && (pattern.charAt(1) == '2')) {// a 227 message
            // 227 messages are passive Responses from the server
            // format of 227:  ...(h1,h2,h3,h4,p1,p2)...
            int leftindex = 0;
            int rightindex = 0;
            leftindex = selection.indexOf("(", leftindex) + 1;
            // indexOf returns -1 when there is no "(", so leftindex is 0 only in that case.
            if (leftindex == 0) {
                System.out.println("Left paren not found");
                return true;  // let the client figure anything out
            }
            // The search starts one character past the "(" contents start, so in "()" the ")"
            // right after "(" is not found.
            rightindex = selection.indexOf(")", leftindex + 1);
            if (rightindex == -1) {
                System.out.println("Right paren not found");
                return true; // let the client figure anything out
            }

            String sixtuplet = selection.substring(leftindex, rightindex);
            // The 6-tuplet format should be h1,h2,h3,h4,p1,p2
            String[] tmparray = SixTupletParser.SixTupletParse(sixtuplet);
            String IPaddr = tmparray[0];
            int port = Integer.parseInt(tmparray[1]);
            // ask the server to fix up the passive data port
            if (rssLogin.sendFTPFixReq(IPaddr, port, channelID, mappedPortStr, "Passive")) {
                // server handled it, no modifications necessary.
                return false;
            } else {  // server failed, just let client deal with problem
                System.out.println("sendFTPFixReq failed");
            }

        } else if (pattern.charAt(0) == 'P') {// a PORT message

            // Skips the five characters of "PORT " and trims the trailing CRLF.
            String sixtuplet = selection.substring(5).trim();
            String[] tmparray = SixTupletParser.SixTupletParse(sixtuplet);

            int port = Integer.parseInt(tmparray[1]);
			// On upstream traffic with a server version of 107 or higher, the command is rewritten
			// with IPaddress and the port split into high and low bytes. For example, port 5001
			// becomes ",19,137" because 19*256+137 = 5001.
			if (upDown && rssLogin.getServerVersion() >= 107) {
				// send as a normal PORT command
				String msg = "PORT " + StringUtil.replace(IPaddress, '.', ',') + "," + port/256 + "," + port%256 + "\r\n";
				// Passing msg.length() as the byte count assumes one byte per character, which
				// holds for this ASCII command.
				base.getSession().insertMessage(channelID, msg.getBytes(), 0, msg.length());
				return false; // message consumed
			}
			
            // Servers at version 107 or higher get the address taken from the PORT command; older
            // servers get IPaddress.
            if (rssLogin.sendFTPFixReq(rssLogin.getServerVersion() >= 107 ? tmparray[0] : IPaddress, port, channelID, mappedPortStr, "Non-Passive")) {
                return false;
            } else {
                System.out.println("sendFTPFixReq failed");
            }


        } else if ((pattern.charAt(2) == '7') && (pattern.charAt(1) == '5')) {// a 257 message  
            // 257 messages contain the current directory for some commands
            // format of 257:  ...\"this is the current directory\"...
            int leftindex = selection.indexOf("\"", 4) + 1;
            if (leftindex == 0) {
                System.out.println("First quote not found");
                return true; // let the client figure anything out
            }
            int rightindex = selection.indexOf("\"", leftindex + 1);
            if (rightindex == -1) {
                System.out.println("Second quote not found");
                return true; // let the client figure anything out
            }
            currentDir = selection.substring(leftindex, rightindex);
        } else if ((pattern.charAt(0) == 'R') && (pattern.charAt(1) == 'E')) // RETR
        {// a RETR message  
            // RETR messages contain a filename for download
            // They arrive in the form "retr filename"
            String filename = selection.substring(5, selection.length() - 2);
            audit("FETCH", fullFilename(filename));
        } else if ((pattern.charAt(0) == 'D') && (pattern.charAt(1) == 'E'))// DEL
        {// a DEL message  
            // DEL messages contain a filename for deletion
            // They arrive in the form "dele filename"
            String filename = selection.substring(5, selection.length() - 2);
            audit("DELETE", fullFilename(filename));
        } else if ((pattern.charAt(0) == 'S') && (pattern.charAt(1) == 'T')) // STOR
        {// a STOR message  
            // STOR messages contain a filename for upload
            // They arrive in the form "stor filename"
            String filename = selection.substring(5, selection.length() - 2);
            audit("STORE", fullFilename(filename));
        } else if ((pattern.charAt(1) == 'N') && (pattern.charAt(2) == 'F')) // RNFR
        {// a RNFR message  
            // RNFR messages contain the original filename for rename
            // They arrive in the form "rnfr filename"
            renameFrom = selection.substring(5, selection.length() - 2);
        } else if ((pattern.charAt(1) == 'N') && (pattern.charAt(2) == 'T')) // RNTO
        {// a RNTO message  
            // RNTO messages contain the new filename for rename
            // They arrive in the form "rnto filename"
            String renameTo = selection.substring(5, selection.length() - 2);
            // Expects an earlier RNFR on this channel to have set renameFrom.
            audit("RENAME", fullFilename(renameFrom), fullFilename(renameTo));
        } else if ((pattern.charAt(0) == 'M') && (pattern.charAt(2) == 'D')) {// a MKDIR message
            // MKDIR messages contain the name of the new directory
            String filename = selection.substring(4, selection.length() - 2);
            audit("MKDIR", fullFilename(filename));
        } else if ((pattern.charAt(0) == 'R') && (pattern.charAt(2) == 'D')) {// a RMDIR message
            // RMDIR messages contain the name of the directory to be deleted
            String filename = selection.substring(4, selection.length() - 2);
            audit("RMDIR", fullFilename(filename));
        } else // some other message that we do not care about
        {
            System.out.println("MonitorFTPAudit, Unknown matched selection: " + selection);
        }
        return true;
    }
  
    private void audit(String operation, String filename)
    {
        // File operations are only reported when portConnectAudit has audit messages enabled.
        if (base.portConnectAudit.getSendAuditMessages()) {
            rssLogin.sendPortFile(mappedPort, base.userId, operation, filename, null);
        }
    }

    private void audit(String operation, String filename, String newfilename)
    {
        if (base.portConnectAudit.getSendAuditMessages()) {
            rssLogin.sendPortFile(mappedPort, base.userId, operation, filename, newfilename);
        }
    }

    /**
     * Resolves a name against the directory from the last 257 reply. With currentDir "/pub",
     * "a.txt" becomes "/pub/a.txt"; with "/", it becomes "/a.txt". An empty name makes charAt(0)
     * throw.
     */
    private String fullFilename(String filename)
    {
        String fullname;
        if (filename.charAt(0) == '/') {// we have been given an absolute filename
            fullname = filename;
        } else if (currentDir.length() > 1) {// we have been given a relative filename and have a nontrivial current directory
            fullname = currentDir + "/" + filename;
        } else // we have been given a relative filename and have a trivial current directory
        {
            fullname = "/" + filename;
        }
        return fullname;
    }
}
