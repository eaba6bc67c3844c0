// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;

public class SnapshotDescriptor implements ISnapshotDescriptor {
	private final String name;
	private final List<ITableDescriptor> tables = new ArrayList<ITableDescriptor>();

	public SnapshotDescriptor(String name) {
		this.name = FieldDescriptor.checkName(name);
	}

	public String getName() {
		return name;
	}

	public synchronized ITableDescriptor getTableDescriptor(String tableName) {
		for (ITableDescriptor table : tables) {
			if (table.getName().equals(tableName))
				return table;
		}
		return null;
	}

	public synchronized List<ITableDescriptor> getTableDescriptors() {
		return Collections.unmodifiableList(new ArrayList<ITableDescriptor>(tables));
	}

	public synchronized void addTableDescriptor(TableDescriptor table) {
		if (getTableDescriptor(table.getName()) != null)
			throw new IllegalArgumentException("Duplicate table " + table.getName() + " in snapshot " + name); //$NON-NLS-1$ //$NON-NLS-2$
		tables.add(table);
	}

	@Override
	public String toString() {
		return name;
	}
}
