// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.transport.services;

import java.util.concurrent.ConcurrentHashMap;

/** The services of the server, by the interface they are asked for with. */
public final class TeamServiceRegistry {

	public static final TeamServiceRegistry INSTANCE = new TeamServiceRegistry();

	private final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();

	private TeamServiceRegistry() {
	}

	public void registerService(Class<?> api, Object implementation) {
		if (!api.isInstance(implementation))
			throw new IllegalArgumentException(implementation + " does not implement " + api.getName()); //$NON-NLS-1$
		services.put(api, implementation);
	}

	/** The service registered for the interface; null when there is none. */
	public Object getService(Class<?> api) {
		return services.get(api);
	}
}
