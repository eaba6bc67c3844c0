// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal.counters;

/** Usage counters of the server, by group, name and key. */
public interface ICounterService {
	/** The counter of the group, name and key (the same one each time). */
	IScalarCounter createScalarCounter(String group, String name, String key);

	void incrementCounter(IScalarCounter counter, int amount);

	/** The range counter of the group, name and key (the same one each time). */
	IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String key);

	/** Records one value. */
	void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value);
}
