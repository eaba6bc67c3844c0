package com.ibm.team.reports.common.query;

import com.ibm.team.repository.common.internal.query.QueryModel;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;

/**
 * Query model of report query descriptors (item type "ReportQueryDescriptor"); each method is the
 * path to the feature of the same name.
 */
public interface IBaseReportQueryDescriptorQueryModel extends IItemQueryModel {

	IBaseFolderDescriptorQueryModel.IFolderDescriptorQueryModel folder();

	IBaseReportDescriptorQueryModel.IReportDescriptorQueryModel report();

	public interface IReportQueryDescriptorQueryModel extends IBaseReportQueryDescriptorQueryModel {
		IReportQueryDescriptorQueryModel ROOT = QueryModel.root(IReportQueryDescriptorQueryModel.class, "ReportQueryDescriptor"); //$NON-NLS-1$
	}
}
