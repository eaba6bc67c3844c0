/*
 * ODA connection for reports run inside the server. BIRT hands it an application context map, and
 * its service and project-area entries are copied into fields. Each query created afterwards
 * receives those fields together with the snapshot descriptor. fetchSnapshotDescriptor resolves a
 * snapshot name through the data warehouse service. setAppContext therefore has to come before
 * createQuery or any snapshot lookup, or the fields are still null.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.common.ISnapshotDescriptor;
import com.ibm.team.datawarehouse.common.service.IDataWarehouseService;
import com.ibm.team.datawarehouse.service.IDataWarehouseAdminService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.reports.common.oda.generic.DataSetType;
import com.ibm.team.reports.common.oda.generic.GenericConnection;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class ServiceConnection extends GenericConnection {

    /**
     * Keys of the application context map read by setAppContext: the first four are required,
     * SHOW_ARCHIVED is optional.
     */
    public static final String DATAWAREHOUSE_SERVICE  = "DATAWAREHOUSE_SERVICE"; //$NON-NLS-1$

    public static final String DATAWAREHOUSE_ADMIN_SERVICE  = "DATAWAREHOUSE_ADMIN_SERVICE"; //$NON-NLS-1$

    public static final String REPORT_SERVICE  = "REPORT_SERVICE"; //$NON-NLS-1$

    public static final String PROJECT_AREA  = "PROJECT_AREA"; //$NON-NLS-1$

    public static final String SHOW_ARCHIVED  = "SHOW_ARCHIVED"; //$NON-NLS-1$

    
    private IDataWarehouseService dataWarehouseService = null;

    private IDataWarehouseAdminService dataWarehouseAdminService = null;

    private IInternalReportService reportService = null;
    
    private IProjectAreaHandle projectArea = null;
    
    /**
     * Stays false unless the context supplies SHOW_ARCHIVED.
     */
    private boolean showArchived = false;

    @Override
    public void open(Properties connProperties) throws OdaException {
        // Adds nothing to the superclass open.
        super.open(connProperties);
    }

    @Override
    public IQuery createQuery(DataSetType dataSetType) throws OdaException {
        // Fields are passed as they are at this moment, so a query made before setAppContext gets
        // null services.
        return new ServiceQuery(this, dataSetType, getSnapshotDescriptor(), dataWarehouseService, dataWarehouseAdminService, reportService, projectArea, showArchived);
    }

    @Override
    public void setAppContext(Object context) throws OdaException {
        // A null context, a context that is not a Map, or a value of the wrong type raises a
        // runtime exception. The catch below wraps each of these in an OdaException.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> appContext = (Map<String, Object>) context;

            // Required entries are checked in order, and the first missing one throws. Fields
            // assigned before that point keep their new values.
            dataWarehouseService = (IDataWarehouseService) appContext.get(DATAWAREHOUSE_SERVICE);
            if (dataWarehouseService == null) {
                throw new IllegalArgumentException(Messages.getString("ServiceConnection.5")); //$NON-NLS-1$
            }
            
            dataWarehouseAdminService = (IDataWarehouseAdminService) appContext.get(DATAWAREHOUSE_ADMIN_SERVICE);
            if (dataWarehouseAdminService == null) {
                throw new IllegalArgumentException(Messages.getString("ServiceConnection.6")); //$NON-NLS-1$
            }
            
            reportService = (IInternalReportService) appContext.get(REPORT_SERVICE);
            if (reportService == null) {
                throw new IllegalArgumentException(Messages.getString("ServiceConnection.7")); //$NON-NLS-1$
            }
            
            projectArea = (IProjectAreaHandle) appContext.get(PROJECT_AREA);
            if (projectArea == null) {
                throw new IllegalArgumentException(Messages.getString("ServiceConnection.8")); //$NON-NLS-1$
            }
            
            // Applied only when present: Boolean.TRUE sets true, while absence keeps the previous
            // value.
            Boolean archived = (Boolean) appContext.get(SHOW_ARCHIVED); 
            if (archived != null) {
            	showArchived = archived;
            }
        } catch (Exception e) {
            throw new OdaException(e);
        }
    }

    @Override
    protected ISnapshotDescriptor fetchSnapshotDescriptor(String snapshot) throws TeamRepositoryException {
        // Guards lookups made before setAppContext has supplied the service.
        if (dataWarehouseService == null) {
            throw new TeamRepositoryException(Messages.getString("ServiceConnection.9")); //$NON-NLS-1$
        }
        ISnapshotDescriptor descriptor = dataWarehouseService.fetchSnapshotDescriptorByName(snapshot);
        if (descriptor != null) {
            return descriptor;
        }
        // A null lookup result becomes an ItemNotFoundException whose message starts with the
        // snapshot name.
        throw new ItemNotFoundException(snapshot + ' ' + Messages.getString("ServiceConnection.10")); //$NON-NLS-1$
    }
}
