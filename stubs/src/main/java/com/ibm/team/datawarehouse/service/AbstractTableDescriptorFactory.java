// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.service;

import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.IItemDescriptor;
import com.ibm.team.datawarehouse.common.internal.FieldDescriptor;
import com.ibm.team.datawarehouse.common.internal.ItemDescriptor;
import com.ibm.team.datawarehouse.common.internal.SnapshotDescriptor;
import com.ibm.team.datawarehouse.common.internal.TableDescriptor;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Defines the tables of a snapshot: createTableDescriptors calls the create methods. */
public abstract class AbstractTableDescriptorFactory {
	private SnapshotDescriptor snapshot;

	protected abstract void createTableDescriptors() throws TeamRepositoryException;

	/** Adds this factory's tables to the snapshot. */
	public final synchronized void fillSnapshot(SnapshotDescriptor snapshotDescriptor) throws TeamRepositoryException {
		snapshot = snapshotDescriptor;
		try {
			createTableDescriptors();
		} finally {
			snapshot = null;
		}
	}

	protected IFieldDescriptor createFieldDescriptor(String name, FieldKind kind, int flags) {
		return new FieldDescriptor(name, kind, flags);
	}

	protected IDataDescriptor createDataDescriptor(String name, IFieldDescriptor[] fields) {
		TableDescriptor.Data table = new TableDescriptor.Data(name, current(), fields);
		snapshot.addTableDescriptor(table);
		return table;
	}

	/** A table over the items of a type; each field's name is a feature name of its query model. */
	protected IItemDescriptor createItemDescriptor(String name, IItemType itemType, IFieldDescriptor[] fields) {
		ItemDescriptor table = new ItemDescriptor(name, current(), itemType, fields);
		snapshot.addTableDescriptor(table);
		return table;
	}

	private SnapshotDescriptor current() {
		if (snapshot == null)
			throw new IllegalStateException("Tables are created only from createTableDescriptors"); //$NON-NLS-1$
		return snapshot;
	}
}
