// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;

/** Finds files of plug-ins. Plug-ins are not separate here: every plug-in's files are resources on the class path. */
public final class FileLocator {

	private FileLocator() {
	}

	/** The URL of the file at the path (relative to the plug-in root), or null when there is none. */
	public static URL find(String bundleSymbolicName, IPath path) {
		String name = path.makeRelative().toString();
		URL url = FileLocator.class.getClassLoader().getResource(name);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		return url != null || context == null ? url : context.getResource(name);
	}
}
