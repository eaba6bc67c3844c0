package com.ibm.team.reports.common.query;

import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.query.QueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IManyQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * Query model of report descriptors (item type "ReportDescriptor"); each method is the path to the
 * feature of the same name.
 */
public interface IBaseReportDescriptorQueryModel extends IItemQueryModel {

	IStringField id();

	IItemQueryModel owner();

	BaseProjectAreaQueryModel projectArea();

	BaseProcessAreaQueryModel processArea();

	IBooleanField shared();

	/** The contained data sets; a condition on them holds when any data set meets it. */
	IDataSetsQueryModel dataSets();

	public interface IDataSetsQueryModel extends IManyQueryModel {
		IStringField snapshot();
	}

	public interface IReportDescriptorQueryModel extends IBaseReportDescriptorQueryModel {
		IReportDescriptorQueryModel ROOT = QueryModel.root(IReportDescriptorQueryModel.class, "ReportDescriptor"); //$NON-NLS-1$
	}
}
