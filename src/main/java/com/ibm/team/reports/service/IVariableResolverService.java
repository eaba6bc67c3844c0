package com.ibm.team.reports.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

/**
 * Interface for the plugin extension that supports variable expansion for
 * installed reports.
 * <p>
 * The variable type is one of the types defined in
 * {@link IReportEngineService} - typically TYPE_FILTERED_LIST, TYPE_SINGLE_SELECT_LIST,
 * or TYPE_MULTI_SELECT_LIST, which must agree with the element (or list element) type of the returned collection.
 * </p>
 * 
 * @see IInternalReportService#resolveVariable(com.ibm.team.process.common.IProjectAreaHandle, int, String)
 */
public interface IVariableResolverService {

	/**
	 * Return the list of strings resolved for the given project, type and name.
	 * @param projectArea the project area
	 * @param varType the variable type
	 * @param varName the variable name
	 * @return the list of resolved variables strings,
	 * or <code>null</code> if the strings could not be resolved.
	 */
	public List<String> resolveVariable(IProjectArea projectArea, int varType, String varName) throws TeamRepositoryException;
}
