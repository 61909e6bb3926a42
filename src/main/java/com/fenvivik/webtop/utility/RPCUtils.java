/*
 * Builds Hessian client proxies for WebtopRPC_API on a shared server.
 */
package com.fenvivik.webtop.utility;

import com.caucho.hessian.client.HessianProxyFactory;
import com.fenvivik.webtop.people.SharedServer;
import com.fenvivik.webtop.services.WebtopRPC_API;

public class RPCUtils 
{
	private static final String RPC_PATH = "/servlet/WebtopRPC";
	
	public static String createURL(SharedServer ss)
	{
		// For example, hostname "h" and port 8080 give "h:8080/servlet/WebtopRPC"; no scheme is
		// added, so the hostname is used as given.
		return new StringBuffer(ss.getHostname()).append(":").append(ss.getPort()).append(RPC_PATH).toString();
	}
	
	public static WebtopRPC_API createRPCObject(SharedServer ss)
		throws Exception
	{
		String URL = createURL(ss);
		HessianProxyFactory factory = new HessianProxyFactory();
		return (WebtopRPC_API ) factory.create(WebtopRPC_API.class, URL);
	}
}
