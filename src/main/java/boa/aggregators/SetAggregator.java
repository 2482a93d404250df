package boa.aggregators;

import java.util.TreeSet;

// Keeps each distinct value once, in order.
public class SetAggregator extends CollectionAggregator {
	@Override
	public void start() {
		// TreeSet drops repeats and orders as strings, so "10" comes before "9".
		values = new TreeSet<String>();
	}
}
