package boa.aggregators;

import java.util.Collection;

// Merges the values of one key; one instance serves every key of its name, so it starts afresh per key.
public abstract class Aggregator {
	/**
	 * Called before each key's values, so nothing carries over from the previous key.
	 */
	public abstract void start();

	public abstract void aggregate(final String data);

	// What is written for the key, one value a record.
	public abstract Collection<String> result();
}
