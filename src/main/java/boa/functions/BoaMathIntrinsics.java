package boa.functions;

import java.util.Random;

/**
 * Static, so every task run in one JVM shares this one generator.
 */
public class BoaMathIntrinsics {
	// Set by the mapper for each project, so that a query's random functions repeat on a rerun.
	public static Random random;
}
