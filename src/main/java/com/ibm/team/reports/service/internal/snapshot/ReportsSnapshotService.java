/*
 * Answers snapshot fetches for the VARIABLES table by echoing back the one parameter's values, one
 * value per row. Any other table or request shape yields null.
 */
package com.ibm.team.reports.service.internal.snapshot;

import com.ibm.team.datawarehouse.common.IDataDescriptor;
import com.ibm.team.datawarehouse.common.IFieldDescriptor;
import com.ibm.team.datawarehouse.service.AbstractSnapshotService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReportsSnapshotService extends AbstractSnapshotService implements IReportsSnapshotService
{
	protected Object[][] fetchData
	(
		IDataDescriptor table, 
		IFieldDescriptor[] selectedFields, 
		IFieldDescriptor[] parameterFields,
		Object[][] parameterValues,
		int resultSetSize, 
		int resultSetPosition,
		IFieldDescriptor timeField,
		Timestamp fromTime,
		Timestamp toTime
	)
		throws TeamRepositoryException 
	{
		Object[][] data = null;

		if ( table.getName().equals( VARIABLES_TABLE ) )
		{
			// Only a one-field select with one parameter is served; otherwise data stays null and
			// null is returned.
			if
			(
				selectedFields.length == 1 &&
				parameterFields.length == 1 &&
				parameterValues.length == 1
			)
			{
				List<Object[]> result = new LinkedList<Object[]>();

				Object[] values = parameterValues[ 0 ];
				for ( Object v : values )
				{
					List<Object> row = new ArrayList<Object>( 1 );

					row.add( v );
					result.add( row.toArray( new Object[ row.size() ] ) );
				}

				// Each row holds a single value, so parameter values {a, b} become rows {{a},
				// {b}}; paging and time arguments are not used.
				data = result.toArray( new Object[ result.size() ][] );
			}
		}
		
		return data;
	}
}
