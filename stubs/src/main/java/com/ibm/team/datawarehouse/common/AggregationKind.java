// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.datawarehouse.common;

/** How a field is aggregated in a query; the name is the SQL function. */
public enum AggregationKind {
	NONE, AVG, MAX, MIN, SUM, COUNT
}
