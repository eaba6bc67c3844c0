package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.datawarehouse.common.IFieldDescriptor;

import org.eclipse.datatools.connectivity.oda.IResultSetMetaData;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * Columns of a query result, one per field. A column's type is its field kind's ordinal + 1 and its
 * type name the kind's name.
 */
public class GenericResultSetMetaData implements IResultSetMetaData {

	private final IFieldDescriptor[] fields;

	public GenericResultSetMetaData(IFieldDescriptor[] fields) {
		this.fields = fields.clone();
	}

	private IFieldDescriptor field(int index) throws OdaException {
		if (index < 1 || index > fields.length) {
			throw new OdaException("No column " + index); //$NON-NLS-1$
		}
		return fields[index - 1];
	}

	/** The 1-based index of the column with that name, ignoring case. */
	int findColumn(String columnName) throws OdaException {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(columnName)) {
				return i + 1;
			}
		}
		throw new OdaException("No column " + columnName); //$NON-NLS-1$
	}

	public int getColumnCount() throws OdaException {
		return fields.length;
	}

	public String getColumnName(int index) throws OdaException {
		return field(index).getName();
	}

	public String getColumnLabel(int index) throws OdaException {
		return field(index).getName();
	}

	public int getColumnType(int index) throws OdaException {
		return field(index).getFieldKind().ordinal() + 1;
	}

	public String getColumnTypeName(int index) throws OdaException {
		return field(index).getFieldKind().name();
	}

	/** The FieldFlags bits of the column's field. */
	public int getFieldFlags(int index) throws OdaException {
		return field(index).getFlags();
	}

	/** -1: unknown. */
	public int getColumnDisplayLength(int index) throws OdaException {
		field(index);
		return -1;
	}

	public int getPrecision(int index) throws OdaException {
		field(index);
		return -1;
	}

	public int getScale(int index) throws OdaException {
		field(index);
		return -1;
	}

	public int isNullable(int index) throws OdaException {
		field(index);
		return columnNullable;
	}
}
