package boa.runtime;

import boa.aggregators.Aggregator;
import boa.aggregators.CollectionAggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.apache.hadoop.mapreduce.Reducer;

// Merges one map task's values per key, so that the reducer gets partial sums and sets.
public abstract class BoaCombiner extends Reducer<EmitKey, EmitValue, EmitKey, EmitValue> {
	/**
	 * Filled by a query's subclass, keyed by EmitKey.getAggregatorName, e.g. "1::out".
	 */
	protected final HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// The key goes out unchanged, so the combiner may run any number of times and the reducer
		// still merges again.
		for (final String value : merge(aggregators, key, values))
			context.write(key, new EmitValue(value));
	}

	// A key with no aggregator of its name keeps every value as it is.
	static Collection<String> merge(final HashMap<String, Aggregator> aggregators, final EmitKey key, final Iterable<EmitValue> values) {
		// Unnamed keys get a new CollectionAggregator, passing values through unchanged.
		final Aggregator aggregator = aggregators.getOrDefault(key.getAggregatorName(), new CollectionAggregator());
		aggregator.start();
		for (final EmitValue value : values)
			aggregator.aggregate(value.toString());
		return aggregator.result();
	}
}
