package boa.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

// A map output key: the output variable's name, an optional index into it and the id of its job.
public class EmitKey implements WritableComparable<EmitKey> {
	private String index;
	private String name;
	private int id;

	// Hadoop makes an empty key and reads it in.
	public EmitKey() {
		this("", "", 0);
	}

	public EmitKey(final String name, final int id) {
		this("", name, id);
	}

	public EmitKey(final String index, final String name, final int id) {
		this.index = index;
		this.name = name;
		this.id = id;
	}

	// The key of the aggregator that serves every index of this output.
	public String getAggregatorName() {
		// id 3 and name out give "3::out", whatever the index.
		return id + "::" + name;
	}

	public void write(final DataOutput out) throws IOException {
		// The field order must match readFields.
		Text.writeString(out, index);
		Text.writeString(out, name);
		out.writeInt(id);
	}

	public void readFields(final DataInput in) throws IOException {
		index = Text.readString(in);
		name = Text.readString(in);
		id = in.readInt();
	}

	public int compareTo(final EmitKey that) {
		// Job id first, then name, then index, so every index of one output sorts together.
		final int c = Integer.compare(id, that.id);
		if (c != 0)
			return c;
		final int n = name.compareTo(that.name);
		return n != 0 ? n : index.compareTo(that.index);
	}

	@Override
	public boolean equals(final Object that) {
		return that instanceof EmitKey && compareTo((EmitKey) that) == 0;
	}

	@Override
	public int hashCode() {
		// Equal keys have equal name, index and id, so equal hashes; the default partitioner then
		// sends them to one reducer.
		return toString().hashCode() + id;
	}

	// How the reducer names a result, such as out[https://...].
	@Override
	public String toString() {
		return name + index;
	}
}
