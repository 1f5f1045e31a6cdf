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
	 * @param	opts	options
	 * @param	prod	product ID
	 * @param	idx		ID index
	 * @param	cmd		command
	 * @param	map		argument values
	 * @param	len		length
	 * @param	chan	channel name
	 * @return	true if success, otherwise false
	 */
	public static native boolean trace(
		int				opts,
		int				prod,
		int				idx,
		int				cmd,
		Caster []		map,
		int				len,
		String			chan
	);

	/**
	 * Write a string to a channel.
	 * @param	opts	options
	 * @param	prod	product ID
	 * @param	idx		ID index
	 * @param	text	text to write
	 * @param	cmd		command
	 * @param	chan	channel name
	 * @return	true if success, otherwise false
	 */
	public static native boolean traceString(
		int				opts,
		int				prod,
		int				idx,
		String			text,
		int				cmd,
		String			chan
	);

	/**
	 * Write a snap record to the named channel.
	 * @param	nbytes	length of argument output
	 * @return	true if successfull, else false
	 */
	public static native boolean snap(
		int				prod,
		String 			name,
		int				nbytes
	);

}
