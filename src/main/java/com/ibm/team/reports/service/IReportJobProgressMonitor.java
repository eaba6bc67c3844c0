package com.ibm.team.reports.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Used in the order start, then cancel (possibly from other threads), then finish. Once finish has
 * been called, cancel has no effect, while isCancelled may still report an earlier cancellation.
 */
public interface IReportJobProgressMonitor {
    /**
     * Marks the begin of a report rendering job. This also enables the
     * {@link #cancel(String)} method and sets {@link #isCancelled()} to false.
     */
    public void start();

    /**
     * Marks the end of the report rendering job. After this call no calls to
     * {@link #cancel(String)} will have any effect
     * but {@link #isCancelled()} might still return true if the job was
     * cancelled previously.
     */
    public void finish();

    /**
     * Sets the cancel helper for the current job. This cancel helper needs to synchronize
     * any cancel calls with itself, as job cancellation requests may arrive on multiple threads.
     * @param cancelHelper The cancel helper.
     */
    public void setCancelHelper(ICancelHelper cancelHelper);

    /**
     * Interrupt the report job request handled by the current monitor instance.
     * If there is no job pending the cancel order is put into a queue that can
     * be asked via {@link #isCancelled()}.
     * If {@link #finish} was already called on this instance, this call will not have any effect.
     * 
     * @param reason The reason the job is cancelled.
     * @return true if the job was successfully cancelled.
     */
    public boolean cancel(String reason);


    /**
     * Query the cancelled state of the current job.
     * 
     * @return true if the job has been cancelled.
     */
    public boolean isCancelled();
    
    /**
     * Since isCancelled may stay true after finish, check both to tell a cancelled job from one
     * that completed.
     */
    public boolean isFinished();

    /**
     * asserts that isCancelled returns false.
     *  
     *  @throws TeamRepositoryException
     */
    public void assertNotCancelled() throws TeamRepositoryException;

    /**
     * This helper interface makes sure the cancel can synchronize with any activities around changing
     * the set of {@link IReportJobProgressMonitor}s.
     */
    public interface ICancelHelper {
        /**
         * Perform job cancelation from the cancel helper's context.
         */
        public void cancelJob();
    }
}
