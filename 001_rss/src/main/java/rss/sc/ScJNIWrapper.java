/*
 * Static entry points for a quick-connect client session, with all state kept in static fields
 * that later calls overwrite. Run builds m_props from name/value pairs and proxy settings, then
 * starts runSc on a background thread. runSc creates a MyRssSc from m_props, attaches it to a
 * Swing frame's content pane and runs it. When the login reports an invalid key, it prompts for a
 * new key and loops. retry polls the server's reconnect endpoint and, on a "connect" action,
 * stores the returned key and interface in m_props and calls runSc without prompting.
 * downloadComponents separately fetches component files through ComponentDownloader.
 */
package rss.sc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.ScUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import rss.message.RssLogin;

public class ScJNIWrapper {

/**
 * Used by buildQcZipFileName, which forms the SlinkSw directory plus this prefix, "-", the key and
 * ".zip"; for key "ABC" the name ends in "QCWIN-ABC.zip".
 */
public static String LOG_ZIP_FILE_PREFIX = "QCWIN";
/**
 * Patterns use ${SLINKSW} and ${HOME} placeholders and wildcards; createLogArchive builds its own
 * local list instead of reading this array.
 */
public static String[] QCWIN_LOGFILES = {
	"${SLINKSW}/RssDSProxy.txt" , "${HOME}/Sc*.log*", "${HOME}/rsswinlog.txt" , "${SLINKSW}/VERSION-SC.TXT" , "${SLINKSW}/sitecode",
	"${SLINKSW}/WinVNC.log" , "${SLINKSW}/ftpd/log/ftp.log" , "${SLINKSW}/telnetd.log" , "${SLINKSW}/telndbg.log"  , "${SLINKSW}/MSINFO.NFO"
} ;

/**
 * Together with the 2000 ms wait, up to 50 polls give retry about 100 seconds of waiting in total.
 */
static final int MAX_RETRY_ATTEMPTS = 50 ;
static final long WAIT_BETWEEN_RETRY_ATTEMPTS = 2000 ;
static Properties m_props = new Properties( );
static FileFrame m_frameLog;
static FileFrame m_frameAudit;
static MyRssSc m_rssSc;
static boolean m_connected = false;
static final String m_logFile = "ScApplet.log";
static final String m_auditFile = "ScAudit.log";
static String m_host;
static String m_key;
public static String m_statusStr = "";
/**
 * Counts across all calls to retry and is reset only by resetRetryCounter, so once it passes 50 a
 * later retry call returns at once.
 */
private static int retry_attempts = 0 ;

// Endpoints for the async reconnection.
private static final String RECONNECT_ENDPOINT = "/rss-servlet/api/v2/qcreconnect";
// Endpoints for QC components management.
private static final String QC_COMPONENT_ENDPOINT  = "api/v2/clientcomponent/qc/file/";
private static final String QC_CHECKSUM_ENDPOINT   = "api/v2/clientcomponent/qc/checksum/";

/**
 * Compared with the "action" field of the reconnect JSON response.
 */
private static final String ACTION_CONNECT = "connect" ;
private static final String ACTION_CANCEL = "cancel" ;

/**
 * Reuses the window while it is active and only refreshes it; otherwise opens a new FileFrame on
 * the "logFile" path, which Run sets to the home directory plus ScApplet.log.
 */
public static void OpenDiagnosticsDialog( )
{
	if( m_frameLog != null && m_frameLog.isActive( ) )
		m_frameLog.refresh( );
	else
    m_frameLog = new FileFrame( "Diagnostic Log", m_props.getProperty( "logFile" ) );
}

/**
 * Same reuse rule as the diagnostics window, reading the "auditFile" path that initParams sets.
 */
public static void OpenAuditDialog( )
{
	if( m_frameAudit != null && m_frameAudit.isActive( ) )
		m_frameAudit.refresh( );
	else
    m_frameAudit = new FileFrame( "Audit Log", m_props.getProperty( "auditFile" ) );
}

/**
 * Exceptions from shutdown are swallowed, so Disconnect never throws; m_rssSc keeps its reference.
 */
public static void Disconnect( )
{
	if( m_rssSc != null )
	{
		try
		{
    		m_rssSc.shutdown( );
		}
		catch (Exception ex )
		{
		}
	}
}

static void initParams( ) throws Exception
{
    System.out.println( "initParams.." );



	System.out.println( "serverHost = " + m_host );
	System.out.println( "rssKey = " + m_key );
	// The logFile and auditFile values set here are replaced below by their home-directory forms.
	m_props.setProperty( "rssKey", m_key );
	m_props.setProperty( "serverHost", m_host );
	m_props.setProperty( "logFile", m_logFile );
	m_props.setProperty( "auditFile", m_auditFile );

	// Adds a trailing separator so file names can be appended, e.g. "/home/u" gives
	// "/home/u/ScApplet.log"; without user.home the names stay relative to the working directory.
	String dir = System.getProperties( ).getProperty( "user.home" );
	if( dir == null )
		dir = "";
	else
	if ( ! dir.endsWith( File.separator ) )
		dir += File.separator;
	m_props.setProperty( "logFile", dir + m_logFile );
	m_props.setProperty( "auditFile", dir + m_auditFile );
	m_props.setProperty( "scProxyFile", dir + "scProxy.log" );
    m_props.setProperty( "httptunnel.alternateModes", "true" );
}
/**
 * runSc compares this text with "Invalid Code." after each session to decide whether to ask for a
 * new key.
 */
static void setStatus( String status )
{
	m_statusStr = status;
}
/**
 * Re-prompts while the entry is blank or whitespace-only; Cancel returns null, records a cancel
 * status and returns false. A non-blank key is stored untrimmed.
 */
private static boolean getNewKey( )
{
	do
	{
		m_key = JOptionPane.showInputDialog( null, "Enter Key", "Quick Connect Key", JOptionPane.QUESTION_MESSAGE );
		if( m_key == null )
		{
			setStatus( "Connection Attempt Canceled." );
			return false;
		}
	} while( m_key.trim( ).length( ) <= 0 );

	return true;
}

/**
 * On failure the default look and feel stays in place.
 */
private static void setLookAndFeel() {
    try {
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {

    }
}
/**
 * askForKey controls whether an invalid key leads to a new prompt; retry passes false so
 * reconnections never prompt.
 */
private static void runSc( boolean askForKey)
{
	boolean retrykey;
	m_props.setProperty( "debugFlag", "true" );
	setStatus( "Requesting Key" );

	while( true )
	{
		m_props.setProperty( "rssKey", m_key );

		// Each iteration builds a fresh session from m_props, so the key written just above takes
		// effect.
		m_rssSc = new MyRssSc(m_props );

		m_rssSc.setComponentVersion( "Applet" );
        m_rssSc.setRequestProperties(true);
        m_rssSc.setSvcWorkDir( RssUtil.getSlinkSwDir() ) ;
        // Runs on a separate thread that is joined before continuing, so the look and feel and
        // container are set before the session starts.
        Thread qcUiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                setLookAndFeel();
                JFrame frame = new JFrame("");
                m_rssSc.setContainer(frame.getContentPane());
            }
        });
        qcUiThread.start();
        try { qcUiThread.join(); } catch (InterruptedException e) { } // the look and feel is set before any dialog

		// "mappedInterface" comes from the Run params or from a reconnect response stored by
		// retry.
		m_rssSc.setServerPortHost( m_props.getProperty("mappedInterface") );

		// The resulting bytes use the platform default charset; with no usable key nothing is set.
		String connectKey = RssUtil.demangle(m_props.getProperty("connectKey"));
		if (connectKey != null) {
			m_rssSc.setSessionPrivateKey(connectKey.getBytes());
		}

		setStatus( null ); // get status from VNC processor

		m_rssSc.run( );

		// login status -3: illegal key
		retrykey = ( m_rssSc.getRssLogin( ) != null && m_rssSc.getRssLogin( ).getStatus( ) == RssLogin.STAT_INVALIDKEY );
		if( m_statusStr.equals( "Invalid Code." ) )
			retrykey = true;

		// Short-circuits, so getNewKey prompts only when a retry is wanted and prompting is
		// allowed; a cancelled prompt ends the loop.
		if( !retrykey || !askForKey || !getNewKey( ) )
			break;

		// Cleared so the next pass creates a new instance.
		m_rssSc = null;
    }

	setStatus( "Connection Closed." );
}

    /**
     * Skips saving when the file or user name is empty, and returns true in every case.
     */
    public static boolean saveProxyHost( String proxyfile, String proxyusername, String proxypassword )
		{
	  	if(proxyfile.length() == 0 || proxyusername.length() == 0)
	  		return true;
	  	System.out.println("saveProxyHost " + proxyfile + " : " + proxyusername);
        ScUtil.saveProxyFile( proxyfile, proxyusername, proxypassword ) ;
    	return true;
	  }

	  public static boolean extractZipArchive(String archive, String tempdir )
	  {
		  try
          {
        	  // Joins with a backslash, e.g. archive "comp.zip" in "C:\tmp" gives
        	  // "C:\tmp\comp.zip"; any Throwable turns into a false result.
        	  RssUtil.extractJar( tempdir + "\\" + archive, tempdir ) ;
        	  return true ;
          }
		  catch (Throwable t)
		  {
			  System.out.println("Failed to extract components: " + t);
              return false ;
		  }
	  }

  public static void createLogArchive( String diagLogFile )
	{
    String[] fileList = {
      "${SLINKSW}/RssDSProxy.txt" , "${HOME}/Sc*.log*", "${HOME}/rsswinlog.txt" , "${SLINKSW}/VERSION-SC.TXT" , "${SLINKSW}/sitecode",
      "${SLINKSW}/WinVNC.log" , "${SLINKSW}/ftpd/log/ftp.log" , "${SLINKSW}/MSINFO.NFO"
    } ;

    // Delegates with a local pattern list.
    ScUtil.createLogArchive( diagLogFile, fileList ) ;
	}
  /**
   * This method holds the algorithme behind components download.
   */
  public static boolean downloadComponents( String hostServer , String key , String[] params ){

    // Params are alternating name/value pairs, read by loadProperties.
    Properties properties = loadProperties(params);

    RssLogger logger = getTmpLogger(Boolean.valueOf( properties.getProperty( "debugFlag" , "false" ) ));

    boolean result = true;

    boolean ignoreSSLCertificate = Boolean.valueOf(properties.getProperty( "scm.ignoreSSLCertificateErrors", "false" ));
	String hostId = properties.getProperty("hostId", "");

    ComponentDownloader downloader = new ComponentDownloader(hostServer, key, QC_COMPONENT_ENDPOINT, QC_CHECKSUM_ENDPOINT, hostId, ignoreSSLCertificate);

    downloader.setLog(logger);

    // When no update is needed nothing is downloaded and true is returned.
    if(downloader.shouldUpdateComponents()){

      if( processComponents( properties , downloader ) ){
        final String[] chmodList = RssUtil.str2array( properties.getProperty( "chmodList" , "" ) );

        // update executable files
        setExecutableComponents(chmodList);
        // Reached only when every listed download succeeded and the executable bits were set.
        downloader.updateComponentsVersion();

        result = true;
      }else{
        result = false;
      }

    }

    // Closed on both the success and failure paths.
    logger.close();

    return result;
  }

  /**
   * Returns a temporarily opened logger outside the SC and log to $HOME
   *
   * @param debug true to activate debug mode
   */
  private static RssLogger getTmpLogger( boolean debug ) {
    RssLogger logger = new RssLogger();

    // Uses the same ScApplet.log name that Run places in the home directory, appended directly to
    // getUserHomeDir.
    logger.open( RssUtil.getUserHomeDir() + m_logFile );
    logger.setDebug( debug );

    return logger;
  }

  /**
   * Tries to mark the components as executable if present.
   * @param components list of files to chmod
   */
  private static void setExecutableComponents( String[] components ){
    for ( int i = 0; i<components.length; i++ ){
      String filename = components[i];

      // Names are relative to the SlinkSw directory and appended without a separator.
      RssUtil.setFileAsExecutable( RssUtil.getSlinkSwDir() + filename) ;
    }
  }

  /**
   * Downloads, or downloads and extracts, the components listed in the
   * "xfer." and "xtract." properties.
   */
  private static boolean processComponents(Properties properties, ComponentDownloader downloader){

    boolean result = true;

    // Names are trimmed and lowercased, so "Xfer.A" matches. Order follows the Properties hash,
    // not the params order.
    for ( Iterator i = properties.entrySet( ).iterator( ); i.hasNext( ); ) {
      Map.Entry entry = (Map.Entry)i.next( );
      String propertyName = ((String)entry.getKey( )).trim( ).toLowerCase( );
      String propertyValue = (String)entry.getValue( );

      boolean shouldExtract = propertyName.startsWith( "xtract." );
      boolean shouldDownload = propertyName.startsWith( "xfer." );

      if( !shouldDownload && !shouldExtract )
        continue;

      // Each value may list several files; a failed download marks the result false but the
      // remaining files are still tried.
      String[] values = RssUtil.str2array( propertyValue );

      for ( int index = 0; index < values.length; index++ ) {
        if (!downloader.download(values[index], shouldExtract)) {
          result = false;
        }
      }
    }

    return result;
  }

      /**
       * Returns true as soon as the session thread starts; the session outcome is not reported
       * here.
       */
      public static boolean Run(final String host, final String key, String proxyhost, int proxyport, String[] params)
    {
        m_host = host;
        m_key = key;

        System.out.println("host = " + host + " key = " + key);
        System.out.println("proxyhost = " + proxyhost + ":" + proxyport);

        try
        {
        // Replaces m_props completely, dropping values from earlier calls.
        m_props = loadProperties( params );
        if( RssUtil.isNotEmptyString( proxyhost ) )
        {
            m_props.setProperty( "httpProxy" , proxyhost + ":" + proxyport );
            // Also sets the JVM-wide HTTP proxy properties, affecting every HTTP connection in the
            // process.
            System.getProperties().setProperty( "http.proxyHost" ,  proxyhost );
            System.getProperties().setProperty( "http.proxyPort" ,  Integer.toString(proxyport) );
        }
        String dir;
        String proxyfile;
        dir = RssUtil.getUserHomeDir();
        m_props.setProperty( "rssKey", m_key );
        m_props.setProperty( "serverHost", m_host );
        m_props.setProperty( "logFile", m_logFile );

        proxyfile = dir + "scProxy.log";

        m_props.setProperty( "logFile", dir + m_logFile );
        m_props.setProperty( "scProxyFile", proxyfile );
        m_props.setProperty( "httptunnel.alternateModes", "true" );

        // Defaults to "0" when the params do not supply it.
        if ( m_props.getProperty( "serverLPort" ) == null )
            m_props.setProperty( "serverLPort" , "0" );

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes true so an invalid key prompts the user again.
                    runSc( true );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }});

        t.start();

        System.out.println("rssSc.run, done");
        return true;
    }
    catch (Exception e){
      e.printStackTrace();
    }
    return false;
  }

  private static Properties loadProperties(String[] params){
    Properties properties = new Properties();

    // Expects an even length, e.g. {"serverPort","443","debugFlag","true"}; an odd length throws
    // ArrayIndexOutOfBoundsException on the last name.
    for( int i = 0; i < params.length; i += 2 )
    {
      String pName = params[i];
      String pValue = params[i+1];

      System.out.println( pName + "=" + pValue );

      properties.setProperty( pName, pValue );
      if( "serverPort".equals(pName) ){
        // serverPort is also copied into the system properties.
        System.getProperties().setProperty( pName, pValue );
      }
    }

    return properties;
  }

    public static boolean Run(final String host, final String key, String proxyhost, String serverPort, int proxyport )
    {
     // A null serverPort gives an empty params array; otherwise it becomes a single name/value
     // pair.
     return Run(host, key, proxyhost, proxyport, serverPort == null ? new String[0] : new String[] { "serverPort", serverPort });
    }

	private static String buildQcZipFileName() {
		// Falls back to "key-not-available" before a key is known.
		String rssKeyForFilename = ( m_key==null ? "key-not-available" : m_key ) ;
		return RssUtil.getSlinkSwDir() + LOG_ZIP_FILE_PREFIX + "-" + rssKeyForFilename + ".zip" ;
	}

	/**
	 * Tries to reestablish the connection.
	 */
	public static void retry() {
		while (retry_attempts++ < MAX_RETRY_ATTEMPTS) {

			// Contact server and wait for instructions. Ask for new info on how to proceed.
			Map<String, String> reconnectionResponse = requestReconnectInfo() ;

			// A failed request or unparsable reply yields a null action, which leads to the sleep
			// branch.
			String action = reconnectionResponse == null ? null : reconnectionResponse.get( "action" ) ;

			if ( ACTION_CONNECT.equals( action ) ) {
				m_props.setProperty( "connectKey", reconnectionResponse.get("private_key") );
				m_props.setProperty( "mappedInterface", reconnectionResponse.get("mapped_interface") );

				// runSc runs on the calling thread, so retry returns only after that session's
				// runSc returns.
				ScJNIWrapper.runSc( false );
				break ; // the new session retries itself when it ends
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				break ;
			}
			else {
				try {
					Thread.sleep( WAIT_BETWEEN_RETRY_ATTEMPTS ) ;
				} catch ( InterruptedException e ) {
					// An interrupt during the wait falls back to a session that may prompt for a
					// key.
					ScJNIWrapper.runSc( true );
					break ;
				}
			}
		}
	}


	/**
	 * Sends HTTP post.
	 */
	private static Map<String , String> requestReconnectInfo() {
		// Prepare HTTP parameters
		Map<String, Object> paramMap = new HashMap<>();
		paramMap.put( "key", m_key );

		// Posts only the key, over https, to the serverHost stored in m_props.
		String response = RssUtil.httpPOST("https://" + m_props.getProperty( "serverHost" ) + RECONNECT_ENDPOINT, paramMap, true) ;

		// Map JSON result
		if (response != null) {
			try {
				ObjectMapper jsonMapper = new ObjectMapper();
				// Parsed as a raw Map; callers read the values as strings.
				return jsonMapper.readValue( response , Map.class );
			} catch ( IOException e ) {
				System.out.println( "Invalid reconnect response: " + e );
			}
		}
		return null ;
	}

	/**
	 * Set reconnection  attempts counter to 0.
	 */
	public static void resetRetryCounter() {
		retry_attempts = 0 ;
	}
}
