/*
 * Session client that writes its status to ScJNIWrapper.m_statusStr and to standard output. When a
 * session ends without a disconnect, it resets the retry counter and triggers a retry before the
 * base class handles the message.
 */
package rss.sc;

import java.util.Properties;

import rss.message.SessionMessage;

class MyRssSc
    extends
        RssSc
{
    public MyRssSc(Properties props) {
        super(props);
    }

    synchronized public void setStatus(String statusText) {
        System.out.println("setStatus: " + statusText);
        ScJNIWrapper.m_statusStr = statusText;
    }

    protected boolean processEndOfSession(SessionMessage message) {
        if (stopped) // Disconnect ended the session: nothing to reconnect
            return super.processEndOfSession(message);
        setStatus("Lost connection. Reconnecting.");
        ScJNIWrapper.resetRetryCounter();
        ScJNIWrapper.retry();
        return super.processEndOfSession(message);
    }
}
