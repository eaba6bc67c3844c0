/*
 * Periodically cancels report jobs that have run longer than the report service's maximum running
 * time, and logs a warning for each job it actually cancels. A maximum of zero or less turns the
 * check off entirely.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.service.IInternalReportService;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.Date;

@AwareOfApplicationMigrationMode
public class ReportJobCleanupTask extends AbstractAutoScheduledTask {

    private static final String TASK_ID = "ReportJobCleanupTask"; //$NON-NLS-1$

    @Override
    public String getTaskId() {
        return TASK_ID;
    }

    @Override
    protected void runTask() throws TeamRepositoryException {
        IInternalReportService reportService = getReportService();
        int maxRunTime = reportService.getMaximumRunningTime();
        if (maxRunTime > 0) {
            // Seconds to milliseconds: 600 gives 600000. The product is computed in long.
            long maxTimeInMs = maxRunTime * 1000L;
            long currentTime = new Date().getTime();

            ReportJob[] jobs = reportService.getRunningReportJobs(null, null);
            for (ReportJob job : jobs) {
                // The elapsed time is measured from the time the job recorded when start was
                // called.
                long startTime = job.getStartTime().getTime();
                long runningTime = currentTime - startTime;
                // Example: with a maximum of 600 seconds, a job started 700000 ms ago gives 700000
                // > 600000, so it is cancelled.
                if (runningTime > maxTimeInMs) {
                    // This check is a quick skip. cancel itself checks again under the job's lock.
                    if (!job.isCancelled()) {
                        // cancel this job
                        boolean cancelled = job.cancel(Messages.getString("ReportJobCleanupTask.1")); //$NON-NLS-1$
                        // cancel returns false if the job finished or was cancelled in the
                        // meantime, so only jobs this task stopped are logged.
                        if (cancelled) {
                            getLog().warn(NLS.bind(Messages.getString("ReportJobCleanupTask.0"), job.getTask(), job.getReportDescriptor().getName(), job.getRequestingUser())); //$NON-NLS-1$
                        }
                    }
                }

            }
        }
    }

    private IInternalReportService getReportService() {
        return (IInternalReportService) getService(IInternalReportService.class);
    }

}
