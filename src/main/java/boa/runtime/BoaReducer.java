/*
 * Merges each key's values through the aggregator registered under its aggregator name, keeping
 * every value when none is registered, and writes each result as a whole text line with no value.
 */
package boa.runtime;

import boa.aggregators.Aggregator;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

// Writes one line a result: <name><index> = <value>.
public abstract class BoaReducer extends Reducer<EmitKey, EmitValue, Text, NullWritable> {
	/**
	 * Keyed like "3::out", so every index of one output shares a single aggregator.
	 */
	protected final HashMap<String, Aggregator> aggregators = new HashMap<String, Aggregator>();

	@Override
	protected void reduce(final EmitKey key, final Iterable<EmitValue> values, final Context context) throws IOException, InterruptedException {
		// A sum gives one line for the key; a collection or set gives one line per value.
		for (final String value : BoaCombiner.merge(aggregators, key, values))
			context.write(new Text(key + " = " + value), NullWritable.get());
	}
}
