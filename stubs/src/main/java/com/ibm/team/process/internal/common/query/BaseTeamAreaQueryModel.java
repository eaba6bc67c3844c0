// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.query.QueryModel;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/** Query model of team areas (item type "TeamArea"). */
public interface BaseTeamAreaQueryModel extends BaseProcessAreaQueryModel {
	BaseProjectAreaQueryModel projectArea();

	/** The feature "members": the contributor handles of the team. */
	ContributorsQueryModel members();

	default ContributorsQueryModel contributors() {
		return members();
	}

	interface ContributorsQueryModel extends IManyQueryModel {
		IUUIDField itemId();
	}

	interface TeamAreaQueryModel extends BaseTeamAreaQueryModel {
		TeamAreaQueryModel ROOT = QueryModel.root(TeamAreaQueryModel.class, "TeamArea"); //$NON-NLS-1$
	}
}
