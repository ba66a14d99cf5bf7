package com.oblafen.smartPos.remote;

import com.oblafen.smartPos.Main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.common.XmlRpcStreamRequestConfig;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.parser.XmlRpcResponseParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.ws.commons.util.NamespaceContextImpl;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Class for connecting to the XML-RPC server
 */
public class Connection {
    /**
     * Shared by all callers; each call to connect replaces it with a new client.
     */
    public static XmlRpcClient server = null;

    /**
     * Method for connecting to the server
     */
    public void connect(String serverAddress, String username, String password) {
        server = new XmlRpcClient();
        server.setTypeFactory(new TypeFactoryImpl(server) {
            @Override
            public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext,
                                        String pURI, String pLocalName) {
                // Extensions are enabled below, so the server could send a serialized Java object;
                // this parser refuses that one tag and leaves every other type to the default
                // parser.
                if (XmlRpcWriter.EXTENSIONS_URI.equals(pURI)
                        && SerializableSerializer.SERIALIZABLE_TAG.equals(pLocalName)) {
                    throw new IllegalStateException("Serialized Java objects are not accepted");
                }
                return super.getParser(pConfig, pContext, pURI, pLocalName);
            }
        });
        // A fault's "faultCause" is a serialized Java object too, which the library's response
        // parser reads back whatever the config says; this transport's parser drops it and keeps
        // the fault's code and message.
        server.setTransportFactory(new XmlRpcSunHttpTransportFactory(server) {
            @Override
            public XmlRpcTransport getTransport() {
                return new XmlRpcSunHttpTransport(getClient()) {
                    @Override
                    protected Object readResponse(XmlRpcStreamRequestConfig pConfig, InputStream pStream) throws XmlRpcException {
                        XmlRpcResponseParser xp = new XmlRpcResponseParser(pConfig, getClient().getTypeFactory()) {
                            @Override
                            protected void addResult(Object pResult) throws SAXException {
                                if (!isSuccess() && pResult instanceof Map)
                                    ((Map<?, ?>) pResult).remove("faultCause");
                                super.addResult(pResult);
                            }
                        };
                        XMLReader xr = newXMLReader();
                        xr.setContentHandler(xp);
                        try {
                            xr.parse(new InputSource(pStream));
                        } catch (SAXException e) {
                            throw new XmlRpcClientException("Failed to parse server's response: " + e.getMessage(), e);
                        } catch (IOException e) {
                            throw new XmlRpcClientException("Failed to read server's response: " + e.getMessage(), e);
                        }
                        if (xp.isSuccess())
                            return xp.getResult();
                        throw new XmlRpcException(xp.getErrorCode(), xp.getErrorMessage());
                    }
                };
            }
        });

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

        try {
            //Time-out in milliseconds
            config.setConnectionTimeout(5000);
            config.setServerURL(new URL(serverAddress + "/rpc2"));
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            // The caller learns here that the address is unusable, not at its first call.
            throw new IllegalArgumentException("Invalid server address: " + serverAddress, e);
        }

        config.setBasicEncoding("UTF-8");
        // The parser override above must stay in place while extensions are on.
        config.setEnabledForExtensions(true);

        // Check and set login parameters
        if (!username.equals("") && !password.equals("")) {
            config.setBasicUserName(username);
            config.setBasicPassword(password);
        }

        server.setConfig(config);
    }

    /**
     * Method for send request url to the server and returning the answer
     */
    public String doUrlStuff(String urlAddr) {
        String answer = "";
        Main.log("URL:" + urlAddr);

        try {
  		    URL url = new URL(urlAddr);
  		    URLConnection conn = url.openConnection();
  		    // Each byte becomes one character under ISO-8859-1.
  		    try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "iso-8859-1"))) {
  		    String inputLine;
  		    // readLine drops line endings, so "a\nb" comes back as "ab".
  		    while ((inputLine = br.readLine()) != null)
  			   answer+=inputLine;

  		    return answer;
  		    }
		} catch (Exception ex) {
            ex.printStackTrace();
            Main.log("Error with request to the server!");
		    // A failure returns "", the same as an empty response.
		    return "";
		}
    }

	/*
	 * Creates the connection and posts the data to the server, returning its answer.
	 * @param urlStr    The address where we want to send the query
	 * @param dataStr	The data to send to the server
	 * @param contentTypeStr 	The content type of the data
	 * 
	 * @return 			The response read so far; on error it is printed and returned as well
	 */
	public String createHTTPPostDataCall(final String urlStr, final String dataStr, final String contentTypeStr)
	{
		String response = "";
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try
		{
			// Create connection
			final URL url = new URL(urlStr);
			final URLConnection conn = url.openConnection();
			conn.setRequestProperty("Content-type", contentTypeStr);

			// Both connect and read are capped at 10 seconds.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);

			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(dataStr);
			wr.flush();

			// Get the response
			// Reading the response before checking the status code means a non-2xx reply raises an
			// IOException here, not the 200 check below.
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));


			String line;
			while ((line = rd.readLine()) != null)
			{
				response += line;
			}

			final int responseCode = ((HttpURLConnection) conn).getResponseCode();
			if (responseCode != 200)
			{
				System.out.println("# Response code: " + responseCode); //$NON-NLS-1$
				System.out.println("# " + response); //$NON-NLS-1$
				// The thrown code is caught just below, so callers get the body read so far rather
				// than an exception.
				throw new Exception(String.valueOf(responseCode));
			}

			return response;
		}
		catch (final Exception ex)
		{
			System.out.println(ex.getMessage() + ": " + response);
		}
		finally
		{
			// Closed on every path, a failed status or read included.
			try
			{
				if (wr != null)
				{
					wr.close();
				}
				if (rd != null)
				{
					rd.close();
				}
			}
			catch (final IOException ex)
			{
				System.out.println(ex.getMessage());
			}
		}

		return response;
	}
}
