/*
 * Holds the lifecycle of one report run. start records the start time once, and finish and cancel
 * only take effect after start. A cancel is passed on to an attached cancel helper.
 * setCancelHelper forwards a cancel that already happened, so cancel and helper attachment can
 * come in either order and cancelJob still runs while the job is unfinished. Running work calls
 * assertNotCancelled to turn a cancel into a TeamRepositoryException.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.reports.common.IReportDescriptor;
import com.ibm.team.reports.service.IReportJobProgressMonitor;
import com.ibm.team.reports.service.internal.nls.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;

import java.util.Date;

/**
 * Tracks the state of one report run. start, finish, cancel and setCancelHelper are synchronized,
 * while the is* getters read the volatile flags without locking.
 */
public class ReportJob implements IReportJobProgressMonitor {
    /**
     * Not volatile because it is read and written only inside synchronized methods.
     */
    private boolean isStarted = false;
    private volatile boolean isFinished = false;
    private volatile boolean isCancelled = false;
    private ICancelHelper cancelHelper = null;
    private Date startTime;
    private final UUID id;
    private final String requestingUser;
    private final IReportDescriptor reportDescriptor;
    private final String task;
    private String cancellationCause;

    public ReportJob(String requestingUser, IReportDescriptor reportDescriptor, String task) {
        this.requestingUser = requestingUser;
        this.reportDescriptor = reportDescriptor;
        this.task = task;
        // Each instance gets a fresh id, even for identical user, descriptor and task.
        id = UUID.generate();
    }

    @Override
    public synchronized void start() {
        // Repeated start calls keep the first start time.
        if (!isStarted) {
            this.isStarted = true;
            this.startTime = new Date();
        }
    }

    @Override
    public synchronized void finish() {
        // finish before start is ignored, so a job that never started never reports finished.
        if (isStarted) {
            this.isFinished = true;
        }
    }

    @Override
    public synchronized boolean cancel(String cause) {
        // Only the first cancel of a started, unfinished job returns true and stores its cause.
        // Later calls return false and keep the original cause.
        if (isStarted && !isFinished && !isCancelled) {
            this.isCancelled = true;
            this.cancellationCause = cause;
            if (cancelHelper != null) {
                cancelHelper.cancelJob();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isFinished() {
        return isFinished;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void assertNotCancelled() throws TeamRepositoryException {
        if (isCancelled) {
            String message = NLS.bind(Messages.getString("ReportJob.0"), task); //$NON-NLS-1$
            // The cause is added after a space only when cancel was given a non-null cause.
            if (cancellationCause != null) {
                message += ' ' + NLS.bind(Messages.getString("ReportJob.1"), cancellationCause);
            }
            throw new TeamRepositoryException(message);
        }
    }

    public UUID getId() {
        return id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getTask() {
        return task;
    }

    public String getRequestingUser() {
        return requestingUser;
    }

    public IReportDescriptor getReportDescriptor() {
        return reportDescriptor;
    }

    @Override
    public synchronized void setCancelHelper(ICancelHelper helper) {
        this.cancelHelper = helper;
        // Covers a cancel that arrived before any helper was attached, so that earlier cancel
        // still reaches the helper.
        if (isCancelled() && !isFinished()) {
            cancelHelper.cancelJob();
        }
    }
}
