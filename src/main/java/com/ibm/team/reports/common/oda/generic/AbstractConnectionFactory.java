package com.ibm.team.reports.common.oda.generic;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;

/**
 * ODA driver whose connections come from createConnection. The application context is handed to
 * each connection by the ODA consumer, so the driver does not keep it.
 */
public abstract class AbstractConnectionFactory implements IDriver {

	public abstract GenericConnection createConnection();

	public IConnection getConnection(String dataSourceType) throws OdaException {
		return createConnection();
	}

	public void setLogConfiguration(LogConfiguration logConfig) throws OdaException {
	}

	/** 0: no limit. */
	public int getMaxConnections() throws OdaException {
		return 0;
	}

	public void setAppContext(Object context) throws OdaException {
	}
}
