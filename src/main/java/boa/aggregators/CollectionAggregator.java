/*
 * Collects a key's values in arrival order; start makes a fresh collection, so one key's values
 * never carry into the next key, and a subclass can swap in another collection there.
 */
package boa.aggregators;

import java.util.ArrayList;
import java.util.Collection;

// Keeps every value.
public class CollectionAggregator extends Aggregator {
	protected Collection<String> values;

	public void start() {
		values = new ArrayList<String>();
	}

	public void aggregate(final String data) {
		values.add(data);
	}

	public Collection<String> result() {
		return values;
	}
}
