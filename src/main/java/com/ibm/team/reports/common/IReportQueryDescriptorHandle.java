/*
 * Marks a handle that refers to a saved report query item.
 */
package com.ibm.team.reports.common;

public interface IReportQueryDescriptorHandle extends ICoreDescriptorHandle {
}
