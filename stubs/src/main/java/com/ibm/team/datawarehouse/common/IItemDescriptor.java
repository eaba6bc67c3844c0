// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

import java.util.List;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.ast.IField;

/** A table read from the repository items of one type through a data query. */
public interface IItemDescriptor extends ITableDescriptor {
	IItemType getItemType();

	/** The query fields, parallel to getFieldDescriptors(). */
	List<IField> getSelection();
}
