package com.ibm.team.reports.service.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Internal interface for the raw service that receives report resources.
 */
public interface IReportResourceService extends ITeamRestService {
}
