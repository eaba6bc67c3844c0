// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.permission;

/** Whether the current request (thread) could be a cross-site request forgery; true unless said otherwise. */
public final class SecurityHelper {

	private static final ThreadLocal<Boolean> COULD_BE_CSRF_ATTACK = ThreadLocal.withInitial(() -> Boolean.TRUE);

	private SecurityHelper() {
	}

	/** Sets the flag for the current thread; answers its previous value. */
	public static Boolean setCouldBeSCRFAttack(Boolean couldBeAttack) {
		Boolean previous = COULD_BE_CSRF_ATTACK.get();
		COULD_BE_CSRF_ATTACK.set(couldBeAttack);
		return previous;
	}
}
