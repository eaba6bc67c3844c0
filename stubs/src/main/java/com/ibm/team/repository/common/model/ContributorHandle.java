// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;

public class ContributorHandle extends ItemHandle implements IContributorHandle {

	public ContributorHandle() {
		super(Contributor.HANDLE_CLASS);
	}
}
