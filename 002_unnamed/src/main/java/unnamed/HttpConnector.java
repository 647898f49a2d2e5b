/*
 * Opens an HTTP connection to a URL and sets the request headers the server expects before any
 * data is sent. These headers are the client id from TextStore, the locale, codec, app version,
 * phone model and, when present, playback statistics. TextStore is created on first use if no
 * instance exists yet. The caller gets back the connection with its headers set and is responsible
 * for reading from it and closing it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpConnector
{
	public static HttpConnection open(String url, String accepted) throws IOException
	{
		HttpConnection connection;
		
		connection = (HttpConnection)Connector.open(url);
		String value;
		
		// Creates the shared store on first use; a StoreException is swallowed here.
		if(TextStore.instance == null)
		{
			try 
			{
				TextStore.instance = new TextStore(null);
			} 
			catch(StoreException se)
			{
			}
		}
	
		connection.setRequestProperty("Cache-Control", "no-transform");
        connection.setRequestProperty("ACCEPT", accepted);
        connection.setRequestProperty("X_MSPOT_ID", TextStore.instance.value);
        connection.setRequestProperty("X_MSPOT_LANG", AppStrings.locale);
        connection.setRequestProperty("X_MSPOT_CODEC", "AAC");
        
        // The version header is sent only when the app version is known.
        if (AppInfo.instance.version != null)
        {
        	connection.setRequestProperty("X_MSPOT_VER", AppInfo.instance.version);
        }

        connection.setRequestProperty ("X_MSPOT_MODEL", AppStrings.modelName);
        
        connection.setRequestProperty("Connection", "close");
		
        value = PlaybackStats.describe();
        
        // Statistics are attached only when describe returns a non-empty summary.
        if (!value.equals (""))
        {
        	connection.setRequestProperty ("X_MSPOT_NETSTATS", value);
		}
		
		return connection;
	}
}
