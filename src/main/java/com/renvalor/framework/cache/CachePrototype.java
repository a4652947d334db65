/*
 * Keeps a process-wide Cache of Double values; main stores three entries, reads "key-0" back and
 * prints 0.0.
 */
package com.renvalor.framework.cache;

public class CachePrototype {

	private static Cache<String, Double> singleton;

	static {
		init();
	}
	
	public static void init() {
		singleton = new Cache<>();
	}
	
	public static void init(int ttlInMillis) {
		if (singleton != null) {
			singleton.shutdown();
		}
		singleton = new Cache<>(ttlInMillis);
	}
	
	public static Cache<String, Double> getInstance() {
		return singleton;
	}
	public static void main(String[] args) {
		Cache<String, Double> myCache = getInstance();

		myCache.add("key-0", new Double(0));
		myCache.add("key-1", new Double(1));
		myCache.add("key-2", new Double(2));

		Double data = myCache.read("key-0");

		System.out.println(data);
		// The scheduler's thread is not a daemon by default, so without shutdown it would keep the
		// JVM running after main returns.
		myCache.shutdown();

	}
}
