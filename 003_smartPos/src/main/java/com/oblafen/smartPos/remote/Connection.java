package com.oblafen.smartPos.remote;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.serializer.SerializableSerializer;
import org.apache.xmlrpc.serializer.XmlRpcWriter;

public class Connection {
	public static XmlRpcClient server;
	
	public void connect(String served, String username, String password){
		server = new XmlRpcClient();
		server.setTypeFactory(new TypeFactoryImpl(server) {
			@Override
			public TypeParser getParser(XmlRpcStreamConfig pConfig, NamespaceContextImpl pContext,
					String pURI, String pLocalName) {
				// No parser is returned for the serializable extension tag, so such values are not
				// deserialized through the default parser.
				if (XmlRpcWriter.EXTENSIONS_URI.equals(pURI)
						&& SerializableSerializer.SERIALIZABLE_TAG.equals(pLocalName)) {
					return null;
				}
				return super.getParser(pConfig, pContext, pURI, pLocalName);
			}
		});
		
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			config.setConnectionTimeout(5000);
			// Requests go to the given base address with "/rpc2" appended; the connection timeout
			// is 5000 ms.
			config.setServerURL(new URL(served + "/rpc2"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		config.setBasicEncoding("UTF-8");
		
		// Extensions must be on for the client to handle extension types beyond standard XML-RPC.
		config.setEnabledForExtensions(true);
		
		
		// Basic authentication is set only when both username and password are non-empty.
		if(!username.equals(""))
		if(!password.equals("")){
			config.setBasicUserName(username);
			config.setBasicPassword(password);
		}
		server.setConfig(config);
		
	
	}
}
