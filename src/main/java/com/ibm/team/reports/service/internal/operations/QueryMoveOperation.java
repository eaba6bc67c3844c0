/*
 * Moves a query descriptor between process areas: run saves it through the inherited modify path,
 * while the overrides decide which permissions are checked, "modify" on the target area when
 * checkTargetPermission is set and "delete" on the source area when checkSourcePermission is set.
 * A source area equal to the target is not listed as secondary; both actions are then asked of the
 * target itself.
 */
package com.ibm.team.reports.service.internal.operations;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.reports.common.IReportQueryDescriptor;
import com.ibm.team.reports.service.internal.InternalReportService;
import com.ibm.team.repository.common.TeamRepositoryException;

public class QueryMoveOperation extends QueryModifyOperation {

	private IProcessArea sourceProcessArea;
	private boolean checkTargetPermission;
	private boolean checkSourcePermission;

	public QueryMoveOperation(IProcessArea targetProcessArea,
			IProcessArea sourceProcessArea, boolean checkTargetPermission,
			boolean checkSourcePermission,
			IReportQueryDescriptor queryDescriptor,
			InternalReportService internalReportService) {
		super(targetProcessArea, queryDescriptor, internalReportService);
		this.sourceProcessArea = sourceProcessArea;
		this.checkSourcePermission = checkSourcePermission;
		this.checkTargetPermission = checkTargetPermission;
	}
	
	@Override
	public IProcessArea[] getSecondaryProcessAreas() {
		if (checkSourcePermission && !sourceProcessArea.sameItemId(getProcessArea())) {
			return new IProcessArea[] { sourceProcessArea };
		}
		return super.getSecondaryProcessAreas();
	}
	
	@Override
	public String[] getSecondaryActions(IProcessArea secondaryArea)
			throws TeamRepositoryException {
		if (secondaryArea.sameItemId(sourceProcessArea)) {
			return new String[] { QueryDeleteOperation.DELETE_ACTION };
		}
		return super.getSecondaryActions(secondaryArea);
	}
	
	@Override
	public String[] getActions() {
		// Example: distinct areas with both flags true give {modify} here plus {delete} on the
		// source; the same area with only the source flag set gives {delete}.
		if (!checkSourcePermission || !sourceProcessArea.sameItemId(getProcessArea())) {
			if (checkTargetPermission) {
				return super.getActions();
			} else {
				return new String[0];
			}
		}
		if (checkTargetPermission) {
			return new String[] { QueryDeleteOperation.DELETE_ACTION, MODIFY_ACTION };
		} else {
			return new String[] { QueryDeleteOperation.DELETE_ACTION };
		}
	}
}
