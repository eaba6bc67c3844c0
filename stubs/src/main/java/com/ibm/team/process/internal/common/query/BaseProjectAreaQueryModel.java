// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.internal.query.QueryModel;

/** Query model of project areas (item type "ProjectArea"). */
public interface BaseProjectAreaQueryModel extends BaseProcessAreaQueryModel {

	interface ProjectAreaQueryModel extends BaseProjectAreaQueryModel {
		ProjectAreaQueryModel ROOT = QueryModel.root(ProjectAreaQueryModel.class, "ProjectArea"); //$NON-NLS-1$
	}
}
