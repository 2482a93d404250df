package boa.functions;

public class BoaIntrinsics {
	// An array of records is already a basic array.
	public static <T> T[] basic_array(final T[] array) {
		// The same array, not a copy, so changes show through both.
		return array;
	}
}
