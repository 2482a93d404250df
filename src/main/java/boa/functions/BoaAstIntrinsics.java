package boa.functions;

import boa.types.Ast;
import boa.types.Diff;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

// Finds the AST of a changed file in the dataset's MapFile, under the key the file keeps.
public class BoaAstIntrinsics {
	/**
	 * One reader for the JVM; getast works only between setup and cleanup.
	 */
	private static MapFile.Reader map;

	public static void setup(final TaskAttemptContext context) throws IOException {
		final Configuration conf = context.getConfiguration();
		// boa.ast.dir when set, else the ast directory under boa.input.dir.
		map = new MapFile.Reader(new Path(conf.get("boa.ast.dir", conf.get("boa.input.dir") + "/ast")), conf);
	}

	public static void cleanup(final TaskAttemptContext context) throws IOException {
		map.close();
	}

	// A file with no AST kept has an empty one.
	public static Ast.ASTRoot getast(final Diff.ChangedFile file) throws IOException {
		final BytesWritable value = new BytesWritable();
		// get returns null for an absent key, leaving value empty.
		if (map.get(new LongWritable(file.getKey()), value) == null)
			return Ast.ASTRoot.getDefaultInstance();
		// copyBytes trims to the value's length; the backing buffer may be longer.
		return Ast.ASTRoot.parseFrom(value.copyBytes());
	}
}
