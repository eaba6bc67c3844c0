// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal.counters;

/** The values recorded: how many, their total and their maximum. */
public interface IIntegralRangeCounter {
	long getCount();

	long getTotal();

	long getMaximum();
}
