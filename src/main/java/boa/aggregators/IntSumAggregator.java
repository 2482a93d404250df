/*
 * Adds up a key's values, each parsed as a long, and gives the total as a single record; start
 * resets it to zero.
 */
package boa.aggregators;

import java.util.Collection;
import java.util.List;

public class IntSumAggregator extends Aggregator {
	private long sum;

	public void start() {
		sum = 0;
	}

	public void aggregate(final String data) {
		sum += Long.parseLong(data);
	}

	public Collection<String> result() {
		return List.of(Long.toString(sum));
	}
}
