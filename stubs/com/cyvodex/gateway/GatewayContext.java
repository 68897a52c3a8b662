/*
 * Stand-in for the database server's gateway context. Run outside the server there is no
 * calling server, so there is no connection: the loader opens into.jdbc.connection itself.
 */
package com.cyvodex.gateway;

import com.cyvodex.jdbc.IRISConnection;

public class GatewayContext {

	public static IRISConnection getConnection() {
		return null;
	}
}
