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
		return FileLocator.class.getClassLoader().getResource(path.makeRelative().toString());
	}
}
