/*
 * Hands out one committer per format instance, built from the job's output path the first time it
 * is asked for and reused after that.
 */
package boa.io;

import java.io.IOException;

import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

// Text output whose committer is the BoaOutputCommitter.
public class BoaOutputFormat<K, V> extends TextOutputFormat<K, V> {
	private BoaOutputCommitter committer;

	@Override
	public synchronized OutputCommitter getOutputCommitter(final TaskAttemptContext context) throws IOException {
		// The synchronized getter keeps two concurrent callers from each building a committer.
		if (committer == null)
			committer = new BoaOutputCommitter(getOutputPath(context), context);
		return committer;
	}
}
