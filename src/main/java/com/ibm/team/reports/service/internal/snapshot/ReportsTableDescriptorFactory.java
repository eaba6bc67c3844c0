/*
 * createTableDescriptors defines the reports snapshot schema: a VARIABLES table with one string
 * VARIABLE column.
 */
package com.ibm.team.reports.service.internal.snapshot;

import com.ibm.team.datawarehouse.common.FieldKind;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.service.AbstractTableDescriptorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ReportsTableDescriptorFactory extends AbstractTableDescriptorFactory
{
	protected void createTableDescriptors() throws TeamRepositoryException 
	{
		createVariablesTable();
	}

	private void createVariablesTable() throws TeamRepositoryException 
	{
		// This column holds the values the snapshot service echoes back per row.
		IFieldDescriptor variable = createFieldDescriptor( IReportsSnapshotService.VARIABLE_COLUMN, FieldKind.STRING, 2097153 );

		createDataDescriptor( IReportsSnapshotService.VARIABLES_TABLE, new IFieldDescriptor[] { variable } );
	}
}
