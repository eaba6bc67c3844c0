// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.model.ItemStore;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;

/** Grants every permission to the administrators (user ids in System property admin.users, default ADMIN) and none to others. */
public class PermissionService extends AbstractService implements IPermissionService {

	@Override
	public void assertPermission(String permission) throws PermissionDeniedException {
		IContributor contributor = (IContributor) ItemStore.INSTANCE.fetch(getAuthenticatedContributor().getItemId());
		String userId = contributor == null ? null : contributor.getUserId();
		for (String admin : System.getProperty("admin.users", "ADMIN").split(",")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (admin.trim().equals(userId))
				return;
		}
		throw new PermissionDeniedException(userId + " does not have the permission " + permission); //$NON-NLS-1$
	}
}
