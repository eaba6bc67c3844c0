package com.ibm.team.reports.service.internal;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Internal interface for web requests.
 */
public interface IReportViewerService extends ITeamRestService {
}
