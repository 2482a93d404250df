package boa;

import boa.types.Ast;
import boa.types.Toplevel;

import com.googlecode.protobuf.format.JsonFormat;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

// A stand-in for the pipeline that makes the datasets, which can't be had here. From <jsonDir>/projects.json
// and <jsonDir>/ast.json (protobuf JSON, one message a line) it writes <datasetDir>/projects.seq and the
// MapFile <datasetDir>/ast, where the AST on line n (from 1) is kept under key n: a file with no key has no AST.
public class DatasetBuilder {
	public static void main(final String[] args) throws Exception {
		final Configuration conf = new Configuration();
		try (final SequenceFile.Writer projects = SequenceFile.createWriter(conf, SequenceFile.Writer.file(new Path(args[1], "projects.seq")),
				SequenceFile.Writer.keyClass(Text.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
			for (final String line : Files.readAllLines(Paths.get(args[0], "projects.json"))) {
				final Toplevel.Project.Builder project = Toplevel.Project.newBuilder();
				JsonFormat.merge(line, project);
				projects.append(new Text(project.getName()), new BytesWritable(project.build().toByteArray()));
			}
		}
		try (final MapFile.Writer asts = new MapFile.Writer(conf, new Path(args[1], "ast"), MapFile.Writer.keyClass(LongWritable.class),
				SequenceFile.Writer.valueClass(BytesWritable.class))) {
			long key = 0;
			for (final String line : Files.readAllLines(Paths.get(args[0], "ast.json"))) {
				final Ast.ASTRoot.Builder ast = Ast.ASTRoot.newBuilder();
				JsonFormat.merge(line, ast);
				asts.append(new LongWritable(++key), new BytesWritable(ast.build().toByteArray()));
			}
		}
	}
}
