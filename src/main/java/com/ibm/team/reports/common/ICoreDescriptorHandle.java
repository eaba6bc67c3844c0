package com.ibm.team.reports.common;

import com.ibm.team.repository.common.IItemHandle;

/**
 * Handle of a folder, report or query descriptor.
 */
public interface ICoreDescriptorHandle extends IItemHandle {
}
