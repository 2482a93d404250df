package boa.runtime;

import boa.io.EmitKey;
import boa.io.EmitValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

// Maps a project's key and serialized record to the query's outputs.
public abstract class BoaMapper extends Mapper<Text, BytesWritable, EmitKey, EmitValue> {
	/**
	 * Static: one logger named after BoaMapper serves every query's mapper.
	 */
	protected static final Log LOG = LogFactory.getLog(BoaMapper.class);
}
