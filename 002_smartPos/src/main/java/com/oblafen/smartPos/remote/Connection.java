package com.oblafen.smartPos.remote;

import com.oblafen.smartPos.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * HTTP helpers plus one XML-RPC client, which is shared statically by every instance.
 */
public class Connection
{

	public static XmlRpcClient server;									    //client of XML_RPC

	/*
	 * Creates the XML_RPC connection with the server
	 * @param served	The server to which we want to connect
	 * @param username	The username for the server
	 * @param password	The password for the server
	 */

	public void connect(String served, String username, String password)
	{
		// Each call replaces the static client, so every user of Connection.server switches to the
		// new endpoint.
		server = new XmlRpcClient();
		final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();

		try
		{
			config.setConnectionTimeout(5 * 1000);
			config.setServerURL(new URL(new StringBuilder(String.valueOf(served)).append("/rpc2").toString()));
		}
		catch (final MalformedURLException e)
		{
			// A malformed URL only prints a trace; the client still gets a config with no server
			// URL.
			e.printStackTrace();
		}

		config.setBasicEncoding("UTF-8");
		config.setEnabledForExtensions(true);

		// Basic auth is set only when both username and password are non-empty.
		if (!username.equals("") && !password.equals(""))
		{
			config.setBasicUserName(username);
			config.setBasicPassword(password);
		}

		server.setConfig(config);
	}

	/*
	 * Sends a request to the given address and returns the response body.
	 * @param urlAddr	The address that we want to connect
	 * @return			The response, or an empty string on error
	 */

	public String doUrlStuff(final String urlAddr)
	{
		String answer = "";
		Main.log(new StringBuilder("URL:").append(urlAddr).toString());

		try
		{
			// create url object 
			final URL url = new URL(urlAddr);

			// create connection
			final URLConnection conn = url.openConnection();

			// read data returned
			final BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "iso-8859-1"));
			String inputLine;

			while ((inputLine = br.readLine()) != null)
			{
				answer = new StringBuilder(String.valueOf(answer)).append(inputLine).toString();
			}

			br.close();

			return answer;
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			Main.log("Error with request to the server!");
		}

		return "";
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

			OutputStreamWriter wr = null;
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(dataStr);
			wr.flush();

			// Get the response
			BufferedReader rd;

			// Reading the response before checking the status code means a non-2xx reply raises an
			// IOException here, not the 200 check below.
			final InputStreamReader inputStream = new InputStreamReader(conn.getInputStream(), "UTF-8");
			rd = new BufferedReader(inputStream);


			String line;
			while ((line = rd.readLine()) != null)
			{
				response = new StringBuilder(String.valueOf(response)).append(line).toString(); //$NON-NLS-1$
			}

			if (wr != null)
			{
				wr.close();
			}

			rd.close();

			final int responseCode = ((HttpURLConnection) conn).getResponseCode();
			if (responseCode != 200)
			{
				System.out.println(new StringBuilder("# Response code: ").append(responseCode).toString()); //$NON-NLS-1$
				System.out.println(new StringBuilder("# ").append(response).toString()); //$NON-NLS-1$
				// The thrown code is caught just below, so callers get the body read so far rather
				// than an exception.
				throw new Exception(new StringBuilder().append(responseCode).toString());
			}

			return response;
		}
		catch (final Exception ex)
		{
			System.out.println(new StringBuilder(String.valueOf(ex.getMessage())).append(": ").append(response).toString());
		}

		return response;
	}
}
