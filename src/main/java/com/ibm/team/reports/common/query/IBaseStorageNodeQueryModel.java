package com.ibm.team.reports.common.query;

import com.ibm.team.repository.common.internal.query.QueryModel;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * Query model of storage nodes (item type "StorageNode"); each method is the path to the feature of
 * the same name, modified() to the time the node's state was saved.
 */
public interface IBaseStorageNodeQueryModel extends IItemQueryModel {

	IStringField type();

	IStringField key();

	IStringField subKey();

	IDateTimeField modified();

	public interface IStorageNodeQueryModel extends IBaseStorageNodeQueryModel {
		IStorageNodeQueryModel ROOT = QueryModel.root(IStorageNodeQueryModel.class, "StorageNode"); //$NON-NLS-1$
	}
}
