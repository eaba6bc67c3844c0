/*
 * Marks a handle that refers to a report descriptor item.
 */
package com.ibm.team.reports.common;

public interface IReportDescriptorHandle extends ICoreDescriptorHandle {
}
