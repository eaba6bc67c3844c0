// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Reads the contributions to one extension point: start() hands each configuration element of
 * its extensions to handleExtensionAdded, stop() hands them back to handleExtensionRemoved.
 */
public abstract class ExtensionRegistryReader<T> {

	private final String extensionPointId;
	private final Map<IConfigurationElement, T> added = new LinkedHashMap<>();

	public ExtensionRegistryReader(String bundleSymbolicName, String extensionPointSimpleId) {
		this.extensionPointId = bundleSymbolicName + '.' + extensionPointSimpleId;
	}

	protected abstract T handleExtensionAdded(IConfigurationElement element);

	protected abstract void handleExtensionRemoved(IConfigurationElement element, T object);

	/** Reads the extensions; without an extension registry (no platform running) there are none. */
	public synchronized void start() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry == null || !added.isEmpty() ? null : registry.getExtensionPoint(extensionPointId);
		if (point == null)
			return;
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements())
				added.put(element, handleExtensionAdded(element));
		}
	}

	public synchronized void stop() {
		for (Map.Entry<IConfigurationElement, T> entry : added.entrySet())
			handleExtensionRemoved(entry.getKey(), entry.getValue());
		added.clear();
	}
}
