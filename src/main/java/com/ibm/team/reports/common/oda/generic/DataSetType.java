package com.ibm.team.reports.common.oda.generic;

/**
 * The kinds of ODA data set. A NORMAL data set selects the selected fields of its table, aggregated,
 * grouped and ordered; a PARAMETER data set selects the distinct values of its parameter fields.
 */
public enum DataSetType {
	NORMAL, PARAMETER
}
