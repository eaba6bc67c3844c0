package com.ibm.team.reports.common.oda.generic;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Locale;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDataSetMetaData;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;

import com.ibm.icu.util.ULocale;

/**
 * ODA connection to one data warehouse snapshot, named by the connection property "snapshot". Its
 * queries read that snapshot's tables.
 */
public abstract class GenericConnection implements IConnection {

	public static final String SNAPSHOT_PROPERTY = "snapshot"; //$NON-NLS-1$

	private String snapshotName = null;

	private boolean open = false;

	public void open(Properties connProperties) throws OdaException {
		snapshotName = connProperties == null ? null : connProperties.getProperty(SNAPSHOT_PROPERTY);
		open = true;
	}

	/** The descriptor of the snapshot named when the connection was opened. */
	public ISnapshotDescriptor getSnapshotDescriptor() throws OdaException {
		if (snapshotName == null) {
			throw new OdaException("No snapshot: the connection property " + SNAPSHOT_PROPERTY + " is not set"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			return fetchSnapshotDescriptor(snapshotName);
		} catch (TeamRepositoryException e) {
			throw new OdaException(e);
		}
	}

	protected abstract ISnapshotDescriptor fetchSnapshotDescriptor(String snapshotName) throws TeamRepositoryException;

	public abstract IQuery createQuery(DataSetType dataSetType) throws OdaException;

	/**
	 * The data set type is a DataSetType name, or an id whose last segment is one, compared ignoring
	 * case (for example "com.ibm.team.reports.dataSet.parameter"). null means NORMAL.
	 */
	public IQuery newQuery(String dataSetType) throws OdaException {
		if (!open) {
			throw new OdaException("The connection is not open"); //$NON-NLS-1$
		}
		if (dataSetType == null) {
			return createQuery(DataSetType.NORMAL);
		}
		String name = dataSetType.substring(dataSetType.lastIndexOf('.') + 1).toUpperCase(Locale.ENGLISH);
		try {
			return createQuery(DataSetType.valueOf(name));
		} catch (IllegalArgumentException e) {
			throw new OdaException("Unknown data set type: " + dataSetType); //$NON-NLS-1$
		}
	}

	/** Subclasses that need the application context override this. */
	public void setAppContext(Object context) throws OdaException {
	}

	public void close() throws OdaException {
		open = false;
	}

	public boolean isOpen() throws OdaException {
		return open;
	}

	public IDataSetMetaData getMetaData(String dataSetType) throws OdaException {
		return new IDataSetMetaData() {
			public IConnection getConnection() {
				return GenericConnection.this;
			}

			public IResultSet getDataSourceObjects(String catalog, String schema, String object, String version) {
				throw new UnsupportedOperationException();
			}

			public int getDataSourceMajorVersion() {
				return 1;
			}

			public int getDataSourceMinorVersion() {
				return 0;
			}

			public String getDataSourceProductName() {
				return "Data warehouse snapshot " + snapshotName; //$NON-NLS-1$
			}

			public String getDataSourceProductVersion() {
				return "1.0"; //$NON-NLS-1$
			}

			public int getSQLStateType() {
				return sqlStateSQL99;
			}

			public boolean supportsMultipleResultSets() {
				return false;
			}

			public boolean supportsMultipleOpenResults() {
				return false;
			}

			public boolean supportsNamedResultSets() {
				return false;
			}

			public boolean supportsNamedParameters() {
				return true;
			}

			public boolean supportsInParameters() {
				return true;
			}

			public boolean supportsOutParameters() {
				return false;
			}

			public int getSortMode() {
				return sortModeNone;
			}
		};
	}

	/** 0: no limit. */
	public int getMaxQueries() throws OdaException {
		return 0;
	}

	/** The connection only reads, so there is nothing to commit or roll back. */
	public void commit() throws OdaException {
	}

	public void rollback() throws OdaException {
	}

	public void setLocale(ULocale locale) throws OdaException {
	}
}
