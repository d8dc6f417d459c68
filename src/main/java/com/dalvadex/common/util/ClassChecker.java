/*
 * Tells whether a class name can be loaded through the current thread's context class loader,
 * answering false on ClassNotFoundException.
 */
package com.dalvadex.common.util;

public final class ClassChecker {

	@SuppressWarnings("unused")
	private static boolean isClassPresent(String className) {
		boolean result = true;
		try {
			Thread.currentThread().getContextClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			result = false;
		}
		return result;
	}

}
