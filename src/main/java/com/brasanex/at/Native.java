package com.brasanex.at;

/**
 * This class is the wrapper for the JNI layer to the
 * native trace agent.
 */
public class Native {

	static {	
		System.loadLibrary("atrcj");
	}

	/**
	 * Return the current bitmap to the caller.
	 * @param	prod	product ID
	 * @param	bitmap	a byte array map
	 * @return	true if the bitmap is successfully returned, else false
	 */
	protected static native boolean getBitmap(
		int		prod,
		byte[]	bitmap
	);

	/**
	 * Write a trace record to a channel.
	 * @param	prod		product ID
	 * @param	id			trace ID
	 * @param	subtype		record subtype
	 * @param	nargs		number of arguments
	 * @param	args		argument values
	 * @param	threadHash	hash of the calling thread
	 * @param	programName	program name
	 * @return	true if success, otherwise false
	 */
	public static native boolean trace(
		int				prod,
		int				id,
		int				subtype,
		int				nargs,
		Caster []		args,
		int				threadHash,
		String			programName
	);

	/**
	 * Write a string to a channel.
	 * @param	prod		product ID
	 * @param	id			trace ID
	 * @param	subtype		record subtype
	 * @param	text		text to write
	 * @param	threadHash	hash of the calling thread
	 * @param	programName	program name
	 * @return	true if success, otherwise false
	 */
	public static native boolean traceString(
		int				prod,
		int				id,
		int				subtype,
		String			text,
		int				threadHash,
		String			programName
	);

	/**
	 * Write the trace records to a snap file.
	 * @param	prod	product ID
	 * @param	path	snap file path
	 * @param	opts	snap options
	 * @return	true if successfull, else false
	 */
	public static native boolean snap(
		int				prod,
		String 			path,
		int				opts
	);

}
