// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common.internal;

import com.ibm.team.datawarehouse.common.AggregationKind;
import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.common.ITableDescriptor;

/** A plain (not aggregated, not referring) column; its SQL name is the quoted field name. */
public class FieldDescriptor implements IFieldDescriptor {
	private final String name;
	private final FieldKind kind;
	private final int flags;
	private ITableDescriptor table;

	public FieldDescriptor(String name, FieldKind kind, int flags) {
		this.name = checkName(name);
		this.kind = kind;
		this.flags = flags;
	}

	/** Names become quoted SQL identifiers, so they may not be empty or hold a quote. */
	static String checkName(String name) {
		if (name.length() == 0 || name.indexOf('"') >= 0)
			throw new IllegalArgumentException("Bad name: " + name); //$NON-NLS-1$
		return name;
	}

	static String quote(String name) {
		return '"' + name + '"';
	}

	void setTableDescriptor(ITableDescriptor table) {
		if (this.table != null)
			throw new IllegalStateException("Field " + name + " already belongs to " + this.table); //$NON-NLS-1$ //$NON-NLS-2$
		this.table = table;
	}

	public String getName() {
		return name;
	}

	public String getDbName() {
		return quote(name);
	}

	public FieldKind getFieldKind() {
		return kind;
	}

	public int getFlags() {
		return flags;
	}

	public AggregationKind getAggregationKind() {
		return AggregationKind.NONE;
	}

	public ITableDescriptor getReference() {
		return null;
	}

	public ITableDescriptor getTableDescriptor() {
		return table;
	}

	@Override
	public String toString() {
		return table + "." + name; //$NON-NLS-1$
	}
}
