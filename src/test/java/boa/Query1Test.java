/*
 * Runs Query1 end to end on the local Hadoop runner. Each dataset is built by DatasetBuilder from
 * JSON into a temporary folder. The tests then check the reducer's part file and what was printed
 * on standard error. They cover the sample's expected results, usage errors in a child JVM,
 * several map tasks from small splits, the -ast directory, outcome reporting under -job, and a
 * corrupt record failing the job.
 */
package boa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Query1Test {
	// Worked out by hand from stubs/sample: only alice's model.py calls a listed API with 'relu' after a
	// keras import, nested in an assignment and an unlisted call, then a Dense(10) that must not clear it;
	// bob calls one without the import, carol imports keras but passes 'tanh'.
	private static final List<String> SAMPLE = List.of("out[https://github.com/alice/cnn/blob/master/model.py] = build",
			"totalFile = 4", "totalProject = 2", "totalViolation = 1");

	/**
	 * A fresh folder for each test, removed afterward, so datasets and outputs never collide
	 * between tests.
	 */
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by run even when the query throws, so assertions can read the job's log.
	 */
	private String err;

	// Runs Query1 as main does, keeping what it prints on standard error.
	private int run(final String... args) throws Exception {
		final PrintStream stderr = System.err;
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buffer, true));
		try {
			return ToolRunner.run(new Query1(), args);
		} finally {
			// Restored in finally, so a failed run can't leave later output going into the buffer.
			System.setErr(stderr);
			err = buffer.toString();
		}
	}

	private File dataset(final String json) throws Exception {
		final File data = tmp.newFolder();
		DatasetBuilder.main(new String[] { json, data.getPath() });
		return data;
	}

	private List<String> output(final File out) throws Exception {
		// Reads only the first reducer's part file; every count asserted here assumes all results
		// land there.
		return Files.readAllLines(new File(out, "part-r-00000").toPath());
	}

	private List<String> results(final File out) throws Exception {
		// nodePrint lines are dropped here because their count is checked separately.
		return output(out).stream().filter(line -> !line.startsWith("nodePrint = ")).collect(Collectors.toList());
	}

	@Test
	public void findsReluArgumentsToKerasCalls() throws Exception {
		final File out = new File(tmp.getRoot(), "out");
		// -block makes run wait for the job, so the output exists when it returns.
		assertEquals(0, run("-block", dataset("stubs/sample").getPath(), out.getPath()));
		assertTrue(err.contains("JOB FINISHED: Success"));
		assertEquals(SAMPLE, results(out));
		assertEquals(3, output(out).stream().filter(line -> line.startsWith("nodePrint = {\"name\": ")).count());
	}

	@Test
	public void wrongArgumentsPrintTheUsageAndEnd() throws Exception {
		for (final String[] args : new String[][] { { "in" }, { "-bogus", "in", "out" } }) {
			// Runs in a child JVM because printHelp calls System.exit, which would otherwise end
			// the test run itself.
			final List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "boa.Query1"));
			command.addAll(List.of(args));
			final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			final String printed = new String(process.getInputStream().readAllBytes());
			assertEquals(1, process.waitFor());
			// One case has too few positional arguments and the other an unknown option, and each
			// expects its own message.
			assertTrue(printed, printed.contains(args.length == 1 ? "Not enough arguments" : "Unrecognized option: -bogus"));
			for (final String option : new String[] { "-block", "-job", "-ast", "-comments", "-profile", "--splitsize" })
				assertTrue(printed, printed.contains(option));
			// A stack trace must not appear in place of the usage.
			assertTrue(printed, !printed.contains("Exception"));
		}
	}

	@Test
	public void smallSplitsRunSeveralMapsWithTheSameTotals() throws Exception {
		final File json = tmp.newFolder();
		// Every project reuses the sample ASTs, and only the first file carries key 1, so the
		// other 100 files per project have no AST.
		Files.copy(Paths.get("stubs/sample/ast.json"), json.toPath().resolve("ast.json"));
		// 101 files a project, 200 projects, named at random as each record is compressed: well over the
		// 100 KB below which a SequenceFile is not cut
		final StringBuilder files = new StringBuilder("{\"name\":\"model.py\",\"key\":1}"), projects = new StringBuilder();
		for (int i = 0; i < 100; i++)
			files.append(",{\"name\":\"" + UUID.randomUUID() + "\"}");
		for (int i = 0; i < 200; i++)
			projects.append("{\"name\":\"p" + i + "\",\"code_repositories\":[{\"revisions\":[{\"files\":[" + files + "]}]}]}\n");
		Files.writeString(json.toPath().resolve("projects.json"), projects);
		final File out = new File(tmp.getRoot(), "out");
		Logger.getLogger("org.apache.hadoop.mapred.LocalJobRunner").setLevel(Level.INFO);
		// -s 1000 sets a small split size, so the one sequence file is cut into several splits.
		assertEquals(0, run("-block", "-s", "1000", dataset(json.getPath()).getPath(), out.getPath()));
		// Splitting on the task-start marker gives more than two pieces only if at least two map
		// attempts started.
		assertTrue(err, err.split("Starting task: attempt_local\\d+_\\d+_m_").length > 2);
		final List<String> results = results(out);
		// 200 out lines, one for each project's violating file, plus the three totals.
		assertEquals(203, results.size());
		// The totals come last: 200 projects × 101 files = 20200 files, and one violation per
		// project.
		assertEquals(List.of("totalFile = 20200", "totalProject = 200", "totalViolation = 200"), results.subList(200, 203));
	}

	@Test
	public void astsAreReadFromTheAstOption() throws Exception {
		final File data = dataset("stubs/sample"), asts = new File(tmp.getRoot(), "asts"), out = new File(tmp.getRoot(), "out");
		// With the AST MapFile moved out of the dataset, the run can only find ASTs through -ast.
		Files.move(new File(data, "ast").toPath(), asts.toPath());
		assertEquals(0, run("-block", "-ast", asts.getPath(), data.getPath(), out.getPath()));
		assertEquals(SAMPLE, results(out));
	}

	@Test
	public void theOutcomeIsReportedUnderTheOutsideJob() throws Exception {
		assertEquals(0, run("-block", "-job", "42", dataset("stubs/sample").getPath(), new File(tmp.getRoot(), "out").getPath()));
		// The backreference requires the finish report to carry the same Hadoop job id that
		// setJobID printed.
		assertTrue(err, err.matches("(?s).*Job 42 is Hadoop job (job_local\\d+_\\d+).*Job 42 \\(\\1\\) finished.*"));
	}

	@Test
	public void aBrokenRecordFailsTheMapAndAbortsTheJob() throws Exception {
		final File data = dataset("stubs/sample");
		// A second sequence file in the input directory adds a record whose bytes do not parse as
		// a project.
		try (final SequenceFile.Writer writer = SequenceFile.createWriter(new Configuration(), SequenceFile.Writer.file(new Path(data.getPath(), "projects.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			writer.append(new Text("broken"), new BytesWritable("broken".getBytes()));
		}
		// A failed job makes run return 1.
		assertEquals(1, run("-block", "-job", "7", data.getPath(), new File(tmp.getRoot(), "out").getPath()));
		assertTrue(err, err.contains("map failure for key 'broken'"));
		assertTrue(err, err.contains("JOB FINISHED: Failed"));
		// The abort report ends with the protobuf parse error the mapper recorded in lastSeenEx.
		assertTrue(err, err.matches("(?s).*Job 7 \\(job_local\\d+_\\d+\\) failed: com.google.protobuf.InvalidProtocolBufferException.*"));
	}
}
