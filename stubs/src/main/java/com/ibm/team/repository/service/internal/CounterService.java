// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.service.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IIntegralRangeCounter;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;

/** Counts in memory. */
public class CounterService implements ICounterService {

	private final Map<String, Counter> counters = new ConcurrentHashMap<>();

	private Counter counter(String kind, String group, String name, String key) {
		return counters.computeIfAbsent(kind + '/' + group + '/' + name + '/' + key, k -> new Counter());
	}

	@Override
	public IScalarCounter createScalarCounter(String group, String name, String key) {
		return counter("scalar", group, name, key); //$NON-NLS-1$
	}

	@Override
	public void incrementCounter(IScalarCounter counter, int amount) {
		((Counter) counter).add(amount);
	}

	@Override
	public IIntegralRangeCounter createIntegralRangeCounter(String group, String name, String key) {
		return counter("range", group, name, key); //$NON-NLS-1$
	}

	@Override
	public void updateIntegralRangeCounter(IIntegralRangeCounter counter, long value) {
		((Counter) counter).add(value);
	}

	private static final class Counter implements IScalarCounter, IIntegralRangeCounter {
		private long count;
		private long total;
		private long maximum = Long.MIN_VALUE;

		synchronized void add(long value) {
			count++;
			total += value;
			maximum = Math.max(maximum, value);
		}

		@Override
		public synchronized long getValue() {
			return total;
		}

		@Override
		public synchronized long getCount() {
			return count;
		}

		@Override
		public synchronized long getTotal() {
			return total;
		}

		@Override
		public synchronized long getMaximum() {
			return maximum;
		}
	}
}
