/*
 * Holds the command-line options shared by every query, parses them, and builds the Hadoop job
 * that a query's own job starts from. The options live in one static set, so anything added
 * through getOptions shows up both in parsing and in the help text. A parse error prints the
 * message and the usage, then ends the process with status 1.
 */
package boa.runtime;

import boa.io.BoaOutputFormat;
import boa.io.EmitKey;
import boa.io.EmitValue;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;

// Starts a query: its options, and the job every query's own job builds on.
public abstract class BoaRunner extends Configured implements Tool {
	private static final Options options = new Options();

	static {
		options.addOption("block", false, "wait for the job to finish, printing its progress");
		options.addOption("job", true, "the outside job ID that the outcome is reported under");
		options.addOption("ast", true, "read the ASTs from this directory, not <inputDir>/ast");
		options.addOption("comments", true, "the directory of the comments");
		options.addOption("profile", false, "profile the tasks");
	}

	// A query adds its own options to these.
	public static Options getOptions() {
		return options;
	}

	protected CommandLine parseArgs(final String[] args, final String usage) {
		try {
			return new GnuParser().parse(options, args);
		} catch (final ParseException e) {
			System.err.println(e.getMessage());
			printHelp(usage);
			// printHelp has already exited by this point, so callers never receive this null.
			return null;
		}
	}

	// Ends the program, as its callers go on past it.
	protected void printHelp(final String usage) {
		new HelpFormatter().printHelp(getClass().getName() + " [options] " + usage, options);
		// Exit status 1 is the usage failure that the tests wait for in a child process.
		System.exit(1);
	}

	/**
	 * The map side emits EmitKey and EmitValue; the final output is a Text line with a
	 * NullWritable value, so each written line holds just the result.
	 */
	public Job job(final Path[] inputPaths, final Path outputPath) throws IOException {
		final Job job = Job.getInstance(getConf());
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, outputPath);
		job.setMapOutputKeyClass(EmitKey.class);
		job.setMapOutputValueClass(EmitValue.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		job.setOutputFormatClass(BoaOutputFormat.class);
		// Map output is compressed before it is shuffled to the reducers.
		job.getConfiguration().setBoolean(MRJobConfig.MAP_OUTPUT_COMPRESS, true);
		return job;
	}
}
