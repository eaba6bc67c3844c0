/*
 * Declares a memberless service interface whose whole contract comes from ITeamContentService.
 */
package com.ibm.team.reports.service.internal;

import com.ibm.team.repository.common.transport.ITeamContentService;

public interface IReportsContentService extends ITeamContentService {
}
