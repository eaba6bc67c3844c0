// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query.ast;

import java.util.Date;

public interface IDateTimeField extends IField {
	IPredicate _eq(Date value);

	IPredicate _gtOrEq(Date value);

	IPredicate _ltOrEq(Date value);

	IPredicate _lt(IInputArg value);
}
