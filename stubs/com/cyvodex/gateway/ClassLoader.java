/*
 * Stand-in for the gateway's class loader: a URLClassLoader to which the loader adds the JAR of
 * a JDBC driver that it doesn't find on its own class path.
 */
package com.cyvodex.gateway;

import java.net.URL;
import java.net.URLClassLoader;

public class ClassLoader extends URLClassLoader {

	public ClassLoader(URL[] urls, java.lang.ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
