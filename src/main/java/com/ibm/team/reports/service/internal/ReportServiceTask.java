/*
 * Scheduled task that removes aged report data. run first deletes stale files, and then
 * directories left empty, under the report service's temporary folder. It then asks the report
 * storage service to delete content older than the same cutoff. That cutoff is
 * AbstractSnapshotTask.getMaxDelay() multiplied by 2000 milliseconds; for example, a max delay of
 * 3600 gives 7,200,000 ms.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.datawarehouse.service.AbstractScheduledTask;
import com.ibm.team.datawarehouse.service.AbstractSnapshotTask;
import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.IInternalReportStorageService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;

import java.io.File;
import java.sql.Timestamp;

/**
 * Task to clean up old content in the temporary folder and in the report storage.
 */
@AwareOfApplicationMigrationMode
public class ReportServiceTask extends AbstractScheduledTask
{
    /**
     * Identifier returned by getTaskId for the scheduler.
     */
    private static final String TASK_ID = "ReportServiceTask"; //$NON-NLS-1$

    public String getTaskId() {
        return TASK_ID;
    }

    @Override
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Storage cleanup runs in the finally block, so it still happens when cleaning the temp folder
     * throws.
     */
    @Override
    protected void run() throws TeamRepositoryException {
        File directory = new File(getReportService().getTempFolder());
        try {
            cleanFolder(directory, true);
        }
        finally {
            cleanStorage();
        }
    }

    /**
     * Recursively deletes writable files whose last-modified time is older than the cutoff. A
     * subdirectory is deleted only if it is empty after its children have been processed. The
     * top-level folder passed with root set to true is never deleted itself.
     */
    private void cleanFolder(File directory, boolean root) throws TeamRepositoryException {
        if (directory.exists() && directory.isDirectory()) {
            long currentTime = System.currentTimeMillis();
            File[] children = directory.listFiles();
            // listFiles returns null on an I/O error, in which case this folder is left untouched.
            if (children == null) {
                return;
            }
            for (File child : children) {
                if (child != null) {
                    if (child.isDirectory()) {
                        cleanFolder(child, false);
                    }
                    else {
                        long modifiedTime = child.lastModified();
                        // Files that cannot be written are kept regardless of age.
                        if (child.canWrite() && ((currentTime - modifiedTime) > AbstractSnapshotTask.getMaxDelay() * 2000L)) {
                            child.delete();
                        }
                    }
                }
            }
            if (!root) {
                // The folder is listed again because the deletions above may have emptied it.
                children = directory.listFiles();
                if (children != null && children.length == 0) {
                    directory.delete();
                }
            }
        }
    }

    private void cleanStorage() throws TeamRepositoryException {
        IInternalReportStorageService reportsStorageService = (IInternalReportStorageService) getService(IInternalReportStorageService.class);
        // The only filter given is the timestamp, computed with the same cutoff used for the temp
        // files. The first three arguments are passed as null.
        reportsStorageService.deleteContent(null, null, null, new Timestamp(System.currentTimeMillis() - (AbstractSnapshotTask.getMaxDelay() * 2000L)));
    }

    private IInternalReportService getReportService() {
        return ((IInternalReportService) getService(IInternalReportService.class));
    }
}
