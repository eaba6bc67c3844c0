package com.ibm.team.reports.service.internal.util;

import com.ibm.team.repository.common.LogFactory;

import org.apache.commons.logging.Log;

/**
 * Time limits are in seconds: LONG_RUNNING_TIME is 3600 (one hour) and MAXIMUM_RUNNING_TIME is
 * 7200 (two hours).
 */
public class Constants
{
	/** 
	 * The common plugin id.
	 */
	public final static String PLUGIN_ID = "com.ibm.team.reports.service"; //$NON-NLS-1$
	
	/**
	 * The reports Ui domain id.
	 */
	public final static String REPORTS_DOMAIN = "com.ibm.team.reports.ide.ui.domain.ReportsDomain"; //$NON-NLS-1$
	
	/**
	 * Same logger category as Util.getLog().
	 */
	public final static Log LOG = LogFactory.getLog( "com.ibm.team.reports" );
	
	/**
	 * Maximum number of reports records supported by scenarios and list reports.
	 */
	public final static int MAXIMUM_RECORD_COUNT = 999999;
	
	/**
	 * Warning threshold for reports record count.
	 */
	public final static int LARGE_RECORD_COUNT = 10000;
	
	/**
	 * Warning threashold to take too long to run a report.
	 */
	public final static int LONG_RUNNING_TIME = 3600; // 1 hour
	
	/**
	 * Maximum time allowed to run a report.
	 */
	public final static int MAXIMUM_RUNNING_TIME = 2 * LONG_RUNNING_TIME; // two hours
}
