package boa.io;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;

// Commits the output, and reports the outcome under the outside job number given with -job.
public class BoaOutputCommitter extends FileOutputCommitter {
	// The last error a mapper of this JVM saw, reported when the job aborts.
	public static volatile Throwable lastSeenEx = null;

	public BoaOutputCommitter(final Path outputPath, final TaskAttemptContext context) throws IOException {
		super(outputPath, context);
	}

	/**
	 * Only prints; report reads the outside ID from boa.hadoop.jobid, not from here.
	 */
	public static void setJobID(final String hadoopJobId, final int jobid) {
		System.err.println("Job " + jobid + " is Hadoop job " + hadoopJobId);
	}

	@Override
	public void commitJob(final JobContext context) throws IOException {
		// Committed first, so "finished" means the output files are in place.
		super.commitJob(context);
		report(context, "finished");
	}

	@Override
	public void abortJob(final JobContext context, final JobStatus.State state) throws IOException {
		super.abortJob(context, state);
		// state is FAILED or KILLED; a saved error gives e.g. "failed: <exception>".
		report(context, state.toString().toLowerCase() + (lastSeenEx == null ? "" : ": " + lastSeenEx));
	}

	// Query1 sets boa.hadoop.jobid only when -job is given.
	private static void report(final JobContext context, final String outcome) {
		final int jobid = context.getConfiguration().getInt("boa.hadoop.jobid", 0);
		// 0, the default, means no -job was given, so nothing is printed.
		if (jobid > 0)
			System.err.println("Job " + jobid + " (" + context.getJobID() + ") " + outcome);
	}
}
