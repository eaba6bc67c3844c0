// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service.util;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * The friend servers known to this server and to its Jazz Team Server. Settings: dw.server.friends
 * (comma separated server variables such as $qm,$cm,$rm,$rrc), dw.server.type (this server's
 * variable), dw.legacy.rm.servers (true when legacy RM servers are registered).
 */
public final class FriendsUtil {
	private FriendsUtil() {
	}

	public static boolean hasServerFriend(String serverVariable) {
		String friends = System.getProperty("dw.server.friends", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return Arrays.asList(friends.replace(" ", "").split(",")).contains(serverVariable); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public static boolean areLegacyRMServersRegistered(Log log) {
		return Boolean.getBoolean("dw.legacy.rm.servers"); //$NON-NLS-1$
	}

	public static boolean isServerOfType(String serverVariable, String publicRepositoryURL) {
		return serverVariable.equals(System.getProperty("dw.server.type")); //$NON-NLS-1$
	}

	/** The stand-in has one list of friends, shared by this server and its Jazz Team Server. */
	public static boolean jtsHasServerFriend(String serverVariable, Object jazzTeamServerURI) throws IOException {
		return hasServerFriend(serverVariable);
	}
}
