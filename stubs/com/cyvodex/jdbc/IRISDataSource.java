/*
 * Stand-in for the database server's JDBC data source, which can't be had here. It opens the H2
 * database that the URL names, or the H2 TCP server at host, port and database name, and
 * returns it as an IRISConnection.
 */
package com.cyvodex.jdbc;

import java.sql.DriverManager;
import java.sql.SQLException;

public class IRISDataSource {
	String url;
	String serverName;
	int portNumber;
	String databaseName;
	String user;
	String password;

	public void setURL(String url) {
		this.url = url;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public IRISConnection getConnection() throws SQLException {
		String target = url != null ? url : "jdbc:h2:tcp://" + serverName + ":" + portNumber + "/" + databaseName;
		return new IRISConnection(DriverManager.getConnection(target, user, password));
	}
}
