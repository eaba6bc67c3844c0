package com.ibm.team.reports.common.service;

import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * Raw service that serves the images of rendered reports.
 */
public interface IReportImageService extends ITeamRestService {
}
