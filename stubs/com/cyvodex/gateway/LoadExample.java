/*
 * Stand-in for the database server, the loader's host: it reads a load request from the JSON
 * file that its argument names, calls JLoader.load with it and prints the LoadResult.
 */
package com.cyvodex.gateway;

import com.cyvodex.loader.JLoader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class LoadExample {

	public static void main(String[] args) throws Exception {
		String request = Files.readString(Path.of(args[0]), StandardCharsets.UTF_8);
		System.out.println(JLoader.load(request).toJson(true));
	}
}
