// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.internal.common.query;

import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/** What project and team areas share; each method names a feature of the item types "ProjectArea" and "TeamArea". */
public interface BaseProcessAreaQueryModel extends IItemQueryModel {
	IStringField name();

	IBooleanField archived();
}
