// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.internal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;
import com.ibm.team.datawarehouse.common.OrderKind;

/**
 * A snapshot table: in SQL its schema is the snapshot name and its name the table name, both quoted. Tables made by a
 * table descriptor factory have no key, no order fields and no references.
 */
public class TableDescriptor implements ITableDescriptor {
	private final String name;
	private final SnapshotDescriptor snapshot;
	private final List<IFieldDescriptor> fields;

	public TableDescriptor(String name, SnapshotDescriptor snapshot, IFieldDescriptor[] fields) {
		this.name = FieldDescriptor.checkName(name);
		this.snapshot = snapshot;
		this.fields = Collections.unmodifiableList(Arrays.asList(fields.clone()));
		for (IFieldDescriptor field : fields)
			((FieldDescriptor) field).setTableDescriptor(this);
	}

	public String getName() {
		return name;
	}

	public String getQualifiedDbName() {
		return FieldDescriptor.quote(snapshot.getName()) + '.' + FieldDescriptor.quote(name);
	}

	public ISnapshotDescriptor getSnapshotDescriptor() {
		return snapshot;
	}

	public List<IFieldDescriptor> getFieldDescriptors() {
		return fields;
	}

	public IFieldDescriptor getKeyFieldDescriptor() {
		return null;
	}

	public List<IFieldDescriptor> getOrderFieldDescriptors() {
		return Collections.emptyList();
	}

	public OrderKind getOrderKind(IFieldDescriptor field) {
		return OrderKind.NONE;
	}

	@Override
	public String toString() {
		return snapshot.getName() + '.' + name;
	}

	/** A table stored in the warehouse database. */
	public static class Data extends TableDescriptor implements IDataDescriptor {
		public Data(String name, SnapshotDescriptor snapshot, IFieldDescriptor[] fields) {
			super(name, snapshot, fields);
		}
	}
}
