// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.service;

import com.ibm.team.repository.common.PermissionDeniedException;

public interface IPermissionService {
	/** Fails unless the current user holds the permission (a role such as "JazzAdmins"). */
	void assertPermission(String permission) throws PermissionDeniedException;
}
