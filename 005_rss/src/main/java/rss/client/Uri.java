/*
 * A launch request for a URI instead of a process: the URI is kept as the process, and the version
 * and identity getters return the fixed "URI".
 */
package rss.client;

public class Uri extends Application
{
    public Uri(String uri)
    {
        super(uri);
    }

    @Override
    public boolean isUri() {
        return true;
    }

    @Override
    public String getVersion()
    {
        return "URI";
    }

    @Override
    public String getAppId()
    {
        return "URI";
    }

    @Override
    public String getClientId()
    {
        return "URI";
    }
}
