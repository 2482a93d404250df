package boa;

import boa.aggregators.CollectionAggregator;
import boa.aggregators.IntSumAggregator;
import boa.aggregators.SetAggregator;
import boa.functions.BoaAstIntrinsics;
import boa.functions.BoaIntrinsics;
import boa.functions.BoaMathIntrinsics;
import boa.functions.BoaStringIntrinsics;
import boa.io.BoaOutputCommitter;
import boa.io.EmitKey;
import boa.io.EmitValue;
import boa.runtime.BoaAbstractVisitor;
import boa.runtime.BoaCombiner;
import boa.runtime.BoaMapper;
import boa.runtime.BoaReducer;
import boa.runtime.BoaRunner;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Shared;
import boa.types.Toplevel;

import com.google.protobuf.CodedInputStream;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.DefaultCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.ToolRunner;

public class Query1 extends BoaRunner {
	static {
		final Options options = getOptions();

		OptionBuilder.withLongOpt("splitsize");
		OptionBuilder.withDescription("split size in BYTES");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("BYTES");
		options.addOption(OptionBuilder.create("s"));
	}

	public Job job(Path[] inputPaths, Path outputPath) throws IOException {
		Job job = super.job(inputPaths, outputPath);
	
		job.setJobName("Query1: " + outputPath);
		job.setJarByClass(Query1BoaMapper.class);

		job.setMapperClass(Query1BoaMapper.class);
		job.setCombinerClass(Query1BoaCombiner.class);
		// The codec applies to intermediate map output, which is compressed with the default
		// codec.
		job.getConfiguration().setClass("mapred.map.output.compression.codec", DefaultCodec.class, CompressionCodec.class);
		job.setReducerClass(Query1BoaReducer.class);

		return job;
	}

	public static void main(String[] args) throws Exception {
		ToolRunner.run(new Query1(), args);
	}

	public int run(final String[] args) throws Exception {
		final CommandLine line = parseArgs(args, getUsage());
		final String[] otherArgs = line.getArgs();
		if (otherArgs.length != 2) {
			System.err.println("Not enough arguments. Must give input directory and output directory.");
			printHelp(getUsage());
		}

		final int jobid = line.hasOption("job") ? Integer.parseInt(line.getOptionValue("job")) : 0;

		final boolean showBlock = line.hasOption("block");

		final Job job = job(new Path[] { new Path(otherArgs[0] + "/projects.seq") }, new Path(otherArgs[1]));
		final Configuration conf = job.getConfiguration();
		conf.set("boa.input.dir", otherArgs[0]);

		if (line.hasOption("ast"))
			conf.set("boa.ast.dir", line.getOptionValue("ast"));

		if (line.hasOption("comments"))
			conf.set("boa.comments.dir", line.getOptionValue("comments"));

		// The default is 10 MiB (1024 * 1024 * 10 = 10,485,760 bytes). The value is parsed as an
		// int, so a split size above 2,147,483,647 bytes cannot be given.
		if (line.hasOption("splitsize"))
			conf.setInt("mapred.max.split.size", Integer.parseInt(line.getOptionValue("splitsize")));
		else
			conf.setInt("mapred.max.split.size", 1024 * 1024 * 10);

		if (line.hasOption("profile")) {
			conf.setBoolean("mapred.task.profile", true);
			conf.set("mapred.task.profile.maps", "1");
			conf.set("mapred.task.profile.reduces", "0");
			conf.set("mapred.task.profile.params", "-agentlib:hprof=cpu=times,heap=sites,force=n,verbose=n,file=%s");
		}

		job.setInputFormatClass(SequenceFileInputFormat.class);

		// A single reducer makes every aggregate land in one output.
		job.setNumReduceTasks(1);

		if (jobid > 0)
			job.getConfiguration().setInt("boa.hadoop.jobid", jobid);

		job.submit();

		// The job ID only exists after submit, so the committer can only be linked to the given ID
		// at this point.
		if (jobid > 0)
			BoaOutputCommitter.setJobID(job.getJobID().toString(), jobid);

		System.err.println("Job ID: " + job.getJobID().toString());

		if (showBlock) {
			double lastSetup = -1;
			double lastMap = -1;
			double lastReduce = -1;

			// Progress is polled every 500 ms, and a phase is printed only when it changes.
			// Progress values run from 0 to 1, so 0.5 prints as 50.0%.
			while (!job.isComplete()) {
				final double setup = job.setupProgress();
				final double map = job.mapProgress();
				final double reduce = job.reduceProgress();

				if (setup != lastSetup)
					System.err.println("SETUP : " + (lastSetup = setup) * 100 + "%");

				if (map != lastMap)
					System.err.println("MAP   : " + (lastMap = map) * 100 + "%");

				if (reduce != lastReduce)
					System.err.println("REDUCE: " + (lastReduce = reduce) * 100 + "%");

				try {
					// An interrupted sleep is ignored, and polling simply continues until the job
					// completes.
					Thread.sleep(500);
				} catch (final Exception e) { }
			}

			System.err.println("JOB FINISHED: " + (job.isSuccessful() ? "Success" : "Failed"));

			return job.isSuccessful() ? 0 : 1;
		}

		// Without the block option, the job is only submitted, and 0 is returned whatever the
		// outcome.
		return 0;
	}

	public String getUsage() {
		return "<inputDir> <outputDir>";
	}

	interface BoaJob {
		public void map(Toplevel.Project project, Mapper.Context context) throws Exception;
}

	/**
	 * Each map call decodes one serialized project from the sequence file and runs the ProjectJob
	 * query on it.
	 */
	static class Query1BoaMapper extends BoaMapper {
		private static final long seed = 1581131260L;
		private static Random rand = null;

		private static class ProjectJob implements BoaJob {
			
				long totalFile;long totalProject;long totalViolation;Toplevel.Project currentProject;String filename;String methodName;String log;
				long counter;String[] apis;String[] libraries;String[] commitFilter;
				private interface SnapshotFunc {
					public abstract Diff.ChangedFile[] invoke(final Code.CodeRepository repository, final long time) throws Exception;
				}
				SnapshotFunc getSnapshotCustom;

				boolean taintRhs;// flag to check right-hand side expression
				
				BoaAbstractVisitor rhsVisitor;
				
		boolean isDeep;
				
		boolean isViolated;
				
				
				Code.CodeRepository currentRepository;
/**
 * All counters and flags are reset at the start of each project, so counts are emitted per project
 * and summed by the aggregators.
 */
public void map(final Toplevel.Project project, final Mapper.Context context) throws Exception {

// the number of syntactic files to process
totalFile = 0;

// total number of projects
totalProject = 0;

// total number of violations
totalViolation = 0;

// alias for the current project
currentProject = project;

// init the counter
counter= 0;

// list of APIs that accept an activation function
apis= new String[] {"dense", "activation", "conv1d", "conv2d", "conv3d", "simplernn", "gru", "lstm"};

// list of libraries to search for
libraries= new String[] {"keras"};

// commit message keywords
commitFilter= new String[] {"fix", "work", "correct", "fail", "bug", "performance", "error", "exception"};

// custom snapshot function that respects deleted files
getSnapshotCustom = new SnapshotFunc() {
HashMap<String, Diff.ChangedFile> snapshot;

public Diff.ChangedFile[] invoke(final Code.CodeRepository repository, final long time) throws Exception {
	
	snapshot = new HashMap<String, Diff.ChangedFile>();
	new BoaAbstractVisitor() {
		
		protected boolean preVisit(final Code.Revision node) throws Exception {
			
			// Revisions committed at or after the cutoff time are skipped, and returning false
			// also skips their changed files, so the snapshot only holds files as of strictly
			// before the cutoff.
			if (node.getCommitDate() >= time) return false;
			return true;
		}
		
		
		protected boolean preVisit(final Diff.ChangedFile node) throws Exception {
			
			// The map is keyed by file name, so the last revision visited wins: a deletion drops
			// the entry, and a later re-add puts it back.
			if (Shared.ChangeKind.DELETED.equals(node.getChange())) {
				snapshot.remove(node.getName());
			}
			else
				snapshot.put(node.getName(), node);
			// Returning false stops the visitor from descending into this file's AST, because only
			// the file entries are needed here.
			return false;
		}
		
		
		
	}
.visit(repository);
	return BoaIntrinsics.basic_array(snapshot.values().toArray(new Diff.ChangedFile[0]));
}

}
;

// flag for finding occurrences of "relu" in a method argument
taintRhs= false;

// visitor that finds "relu" literals in an expression
rhsVisitor = new BoaAbstractVisitor() {
String lowerLiteral;

protected boolean preVisit(final Ast.Expression node) throws Exception {
	// Child expressions are visited before this node's own literal is checked, so a "relu" literal
	// at any nesting depth sets the flag.
	for (long index2 = 0; index2 < node.getExpressionsList().size(); index2 += 1) {
		if (node.getExpressionsList().get((int)index2) != null)
			visit(node.getExpressionsList().get((int)index2));
	}
	if (Ast.Expression.ExpressionKind.LITERAL.equals(node.getKind())) {
		// The literal is lowercased first, so "ReLU" and "RELU" match as well.
		lowerLiteral= BoaStringIntrinsics.lowerCase(node.getLiteral());
		if (BoaStringIntrinsics.match("relu", lowerLiteral)) {
			taintRhs= true;
		}
	}
	// Returning false prevents the children from being visited a second time, since the loop above
	// already walked them.
	return false;
}



}
;

// check if the library is found
isDeep= false;

// check if a violation is found
isViolated= false;

// initialize a new visitor that goes over the AST
new BoaAbstractVisitor() {
String importName;boolean isML;String patt;
protected boolean preVisit(final Diff.ChangedFile file) throws Exception {
	
	// accumulate the number of syntactic files processed
	totalFile= totalFile + 1;
	filename= file.getName();
	return true;
}


protected boolean preVisit(final Ast.Namespace node) throws Exception {
	context.write(new EmitKey("nodePrint", 0), new EmitValue(JsonFormat.printToString(node)));
	// go over the list of imports
	for (long index1 = 0; index1 < node.getImportsList().size(); index1 += 1) {
		if (node.getImportsList().get((int)index1) != null) {
			importName= node.getImportsList().get((int)index1);
			// look for the library through the list of libraries
			for (long index0 = 0; index0 < libraries.length; index0 += 1) {
				// This break leaves only the library loop; the outer loop over imports keeps
				// running.
				// if the library is found then set IsDeep
				if (BoaStringIntrinsics.indexOf(libraries[(int)index0], importName) != -1) {
					// Nothing in this visitor resets isDeep, so once any namespace imports a
					// listed library, it stays true for the rest of the project.
					isDeep= true;
					break;
				}
			}
		}
	}
	// if the library wasn't found, then move on to the next namespace
	if (!isDeep) {
		// Returning false skips every declaration in a namespace while no listed library has been
		// imported yet.
		return false;
	}
	return true;
}

protected boolean preVisit(final Ast.Declaration node) throws Exception {
	return true;
}


protected boolean preVisit(final Ast.Method node) throws Exception {
	
	// method name
	methodName= node.getName();
	
	// reset isViolated
	isViolated= false;
	return true;
}


protected boolean preVisit(final Ast.Expression node) throws Exception {
	
	isML= false;
	
	patt= "";
	
	// ensure that this is a method call
	if (!Ast.Expression.ExpressionKind.METHODCALL.equals(node.getKind())) {
		// Returning true still visits nested expressions, so a method call inside a non-call
		// expression is examined.
		return true;
	}
	
	// go over the list of API names
	boolean apiFound = false;
	for (long index0 = 0; index0 < apis.length; index0 += 1) {
		// The method name is lowercased and must equal a list entry exactly. "Dense" matches
		// "dense", but "dense_layer" does not.
		if (BoaStringIntrinsics.lowerCase(node.getMethod()).equals(apis[(int)index0])) {
			apiFound = true;
			break;
		}
	}
	// calls to methods that are not in the list are not checked, but the calls nested in them are
	if (!apiFound) {
		return true;
	}
	
	// go over the call's arguments and check whether any of them
	// contains a "relu" literal
	for (long index3 = 0; index3 < node.getMethodArgsList().size(); index3 += 1) {
		if (node.getMethodArgsList().get((int)index3) != null) {
			
			// reset the taintRhs flag
			taintRhs= false;
			
			// rhsVisitor writes its result into the shared taintRhs field, so it must finish
			// before that field is read below.
			rhsVisitor.visit(node.getMethodArgsList().get((int)index3));
			
			// report a violation when "relu" was found
			if (taintRhs) {
				isViolated= true;
				// One record is emitted for each tainted argument, and the method is emitted again
				// in postVisit. "out" uses a SetAggregator, so repeated key and value pairs
				// collapse into one.
				context.write(new EmitKey("[" + "https://github.com/" + currentProject.getName() + "/blob/master/" + filename + "]", "out", 0), new EmitValue(methodName));
			}
		}
	}
	return true;
}


protected void postVisit(final Ast.Method node) throws Exception {
	// after visiting a method, record it if a violation was found
	if (isViolated) {
		// The flag is cleared before the next method, so its calls start without a violation.
		isViolated= false;context.write(new EmitKey("[" + "https://github.com/" + currentProject.getName() + "/blob/master/" + filename + "]", "out", 0), new EmitValue(methodName));
		totalViolation= totalViolation + 1;
	}
}




}
.visit(currentProject);

// count the projects that import the library
/*
For each project, traverse the AST checking each instance where it imports Keras
and uses the Machine Learning functions that can potentially use an activation function
and the activation function is relu.
*/
if (isDeep) {
	totalProject = totalProject + 1;
	
}
// Zero counts are not written, which leaves the summed totals unchanged and saves output records.
if (totalViolation != 0) {
	context.write(new EmitKey("totalViolation", 0), new EmitValue(totalViolation));
}
if (totalProject != 0) {
	context.write(new EmitKey("totalProject", 0), new EmitValue(totalProject));
}
if (totalFile != 0) {
	context.write(new EmitKey("totalFile", 0), new EmitValue(totalFile));
}

}
}

private static BoaJob job = new ProjectJob();

@Override
protected void map(final Text key, final BytesWritable value, final Context context) throws IOException {
try {
final Toplevel.Project project = Toplevel.Project.parseFrom(CodedInputStream.newInstance(value.getBytes(), 0, value.getLength()));
// A single Random per mapper JVM is seeded from the first key seen, so a rerun that gets the same
// first key produces the same random sequence.
if (rand == null)
	rand = new Random(seed + key.hashCode());

// Random functions in the query read this shared field, so it has to be set before runJob.
BoaMathIntrinsics.random = rand;

runJob("Job0", job, project, context);
} catch (final Throwable e) {
// The exception is kept for the output committer and then rethrown as an IOException, so Hadoop
// marks this task attempt as failed.
BoaOutputCommitter.lastSeenEx = e;
throw new IOException("map failure for key '" + key.toString() + "'", e);
}
}

private void runJob(String n, BoaJob job, Toplevel.Project p, Context c) throws Throwable {
	try { job.map(p, c); } catch (final Throwable t) { LOG.error(n + ": " + t.getClass().getName() + " caught", t); throw t; }
	c.progress();
}



@Override
protected void setup(final org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
// AST intrinsics are set up before the base mapper setup and cleaned up before the base mapper
// cleanup.
BoaAstIntrinsics.setup(context);
super.setup(context);
}

@Override
protected void cleanup(final org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
BoaAstIntrinsics.cleanup(context);
super.cleanup(context);
}
}

static class Query1BoaCombiner extends BoaCombiner {
public Query1BoaCombiner() {
// These aggregator names follow the "0::<name>" form of the keys the mapper emits with index 0.
// Sums and sets can be merged partially, which lets the combiner run safely.
aggregators.put("0::totalProject", new IntSumAggregator());aggregators.put("0::totalFile", new IntSumAggregator());aggregators.put("0::totalViolation", new IntSumAggregator());aggregators.put("0::out", new SetAggregator());}
}

static class Query1BoaReducer extends BoaReducer {
public Query1BoaReducer() {
// The reducer also handles nodePrint records, collecting every printed namespace.
aggregators.put("0::totalProject", new IntSumAggregator());aggregators.put("0::totalFile", new IntSumAggregator());aggregators.put("0::nodePrint", new CollectionAggregator());aggregators.put("0::totalViolation", new IntSumAggregator());aggregators.put("0::out", new SetAggregator());}
}

public Mapper getMapper() {
return new Query1BoaMapper();
}

public BoaCombiner getCombiner() {
return new Query1BoaCombiner();
}

public BoaReducer getReducer() {
return new Query1BoaReducer();
}
}
