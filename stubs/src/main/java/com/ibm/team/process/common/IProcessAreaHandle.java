// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

public interface IProcessAreaHandle extends IItemHandle {
}
