/*
 * Marks a handle that refers to a folder descriptor item.
 */
package com.ibm.team.reports.common;

public interface IFolderDescriptorHandle extends ICoreDescriptorHandle {
}
