package com.ibm.team.reports.common.query;

import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.internal.query.QueryModel;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;

/**
 * Query model of folder descriptors (item type "FolderDescriptor"); each method is the path to the
 * feature of the same name.
 */
public interface IBaseFolderDescriptorQueryModel extends IItemQueryModel {

	IItemQueryModel owner();

	BaseProjectAreaQueryModel projectArea();

	BaseProcessAreaQueryModel processArea();

	IFolderDescriptorQueryModel parent();

	IBooleanField shared();

	public interface IFolderDescriptorQueryModel extends IBaseFolderDescriptorQueryModel {
		IFolderDescriptorQueryModel ROOT = QueryModel.root(IFolderDescriptorQueryModel.class, "FolderDescriptor"); //$NON-NLS-1$
	}
}
