// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport.registry;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;

/**
 * The service of an extensionService element: an instance of the class named by its "class"
 * attribute. A service that is an AbstractService is activated when started and deactivated when stopped.
 */
public class ExtensionServiceElementDescriptor<T> implements IExtensionServiceElementDescriptor<T> {

	private final IConfigurationElement element;
	private final Class<T> api;
	private T implementation;

	public ExtensionServiceElementDescriptor(IConfigurationElement element, Class<T> api) {
		this.element = element;
		this.api = api;
	}

	@Override
	public synchronized T getImplementation() throws TeamRepositoryException {
		if (implementation == null)
			start();
		return implementation;
	}

	@Override
	public synchronized void start() throws TeamRepositoryException {
		if (implementation != null)
			return;
		String className = element.getAttribute("class"); //$NON-NLS-1$
		if (className == null)
			throw new TeamRepositoryException("The extension service of " + api.getName() + " names no class"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			Object service = Class.forName(className, true, api.getClassLoader()).getDeclaredConstructor().newInstance();
			implementation = api.cast(service);
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new TeamRepositoryException("Cannot create the service " + className + " of " + api.getName(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (implementation instanceof AbstractService)
			((AbstractService) implementation).activateService();
	}

	@Override
	public synchronized void stop() {
		if (implementation instanceof AbstractService)
			((AbstractService) implementation).deactivateService();
		implementation = null;
	}
}
