/*
 * Carries a map output value as one string, written and read with Text's length-prefixed encoding,
 * so readFields restores exactly what write wrote.
 */
package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

// A map output value, kept as text: the aggregators parse what they sum.
public class EmitValue implements Writable {
	private String data;

	/**
	 * The empty value that readFields then fills.
	 */
	public EmitValue() {
		this("");
	}

	public EmitValue(final String data) {
		this.data = data;
	}

	/**
	 * A count travels as decimal text, so 5 is sent as "5" and parsed back by IntSumAggregator.
	 */
	public EmitValue(final long data) {
		this(Long.toString(data));
	}

	public void write(final DataOutput out) throws IOException {
		Text.writeString(out, data);
	}

	public void readFields(final DataInput in) throws IOException {
		data = Text.readString(in);
	}

	@Override
	public String toString() {
		return data;
	}
}
