/*
 * Constants shared by the trace tool: flag bits and masks for event words, option and state codes,
 * limits for IDs, buffers and records, a buffer header layout, byte-order markers, and codes for
 * hosts, operating systems, CPUs and time conventions. They are static finals with no behaviour,
 * and NotifyAgent builds its version word from AT_VERSION and AT_RELEASE.
 */
package com.brasanex.at;

/**
 * This class maintains constants used by the trace tool.
 *
 */

public class Global {

	// event type bits
	public static final int AT_ENTER	= 0x1000000;
	/**
	 * Each event type flag is one bit from bit 24 upward, and all of them fall inside AT_FMASK,
	 * which covers bits 20 to 31.
	 */
	public static final int AT_RETURN	= 0x2000000;
	public static final int AT_DEREF	= 0x4000000;
	public static final int AT_STR		= 0x8000000;
	public static final int AT_LEN		= 0x10000000;
	public static final int AT_BUF		= 0x20000000;
	public static final int AT_EXCEPT	= 0x40000000;
	public static final int AT_FMASK	= 0xfff00000;
	public static final int AT_ASHIFT	= 16;
	/**
	 * AT_AMASK keeps bits 2 to 15, so a value masked by it is a multiple of four no larger than
	 * 65532.
	 */
	public static final int AT_AMASK	= 0xfffc;

	public static final int AT_FORCE	= 1;
	public static final int AT_KEEP		= 2;

	public static final int AT_SUSPEND	= 1;
	public static final int AT_RESET	= 2;

	public static final int AT_CHAN		= 1;
	public static final int AT_PROD		= 2;

	public static final int AT_ON		= 1;
	public static final int AT_OFF		= 2;
	public static final int AT_ISON		= 3;

	// static common constants
	public static final int AT_VERSION	= 3;
	/**
	 * NotifyAgent sends (AT_VERSION << 16) | AT_RELEASE, here 0x00030001, and readers split it
	 * again with >> 16 and & 0xffff.
	 */
	public static final int AT_RELEASE	= 1;

	/**
	 * AT_BADPROD and PRODBAD share the value -1.
	 */
	public static final int AT_BADPROD	= -1;

	public static final int MAGIC	 	= 0x41545243;
	/**
	 * LEMAGIC is MAGIC with its four bytes in reverse order.
	 */
	public static final int LEMAGIC 	= 0x43525441;
	public static final int BUFVER 		= 3;
	/**
	 * With a 256-byte header, CFGOFF is 256 and PRODOFF is 256 + 10240 = 10496.
	 */
	public static final int HDRLEN 		= 0x100;
	public static final int PRODBAD 	= -1;

	public static final int IDMIN		= 128;
	public static final int IDTKG		= 999;
	public static final int IDADHOC		= 9999;
	/**
	 * IDMAX is 262143, and the 32768 bytes of IDMAPLEN hold 262144 bits, one for each ID from 0 to
	 * IDMAX.
	 */
	public static final int IDMAX		= 256*256*4-1;

	/**
	 * 128 / 8 gives 16.
	 */
	public static final int IDMINOFF	= IDMIN/8;
	public static final int IDMAPLEN	= 32*1024;
	public static final int CFGLEN		= 10*1024;
	public static final int CFGOFF		= HDRLEN;
	public static final int PRODOFF		= CFGOFF + CFGLEN;
	public static final int MAPOFF		= 32*1024;

	/**
	 * Buffer sizes run from 32 KiB to 256 MiB, with a default of 256 KiB.
	 */
	public static final int BUFMIN		= 32*1024;
	public static final int BUFMAX		= 256*1024*1024;
	public static final int BUFDEF		= 256*1024;
	public static final int BUFSLOP		= 1024;

	public static final int PROCMAX		= 31;
	public static final int ARGMAX		= 1024;
	/**
	 * 64 + 1024 gives 1088.
	 */
	public static final int RECMAX		= 64+ARGMAX;

	public static final int KEYCHAN		= 0x41545200;
	public static final int KEYDEREF	= 0x41544400;
	/**
	 * KEYCTL has the same value as KEYCHAN.
	 */
	public static final int KEYCTL		= 0x41545200;

	public static final int CHANMAX		= 255;	// 0x000000ff
	public static final int CHANDEF		= 1;	// 0x00000001

	public static final long estart		= 0;
	public static final long eend		= 0;

	// byte order markers
	public static final int BO32		= 0x01020304;
	/**
	 * Each byte of these markers holds its own position number, so a marker read back in another
	 * byte order no longer matches.
	 */
	public static final int BO16		= 0x0102;
	public static final long BO64		= 0x0102030405060708L;

	public static final int HOSTMAX		= 32;

	public static final int DISABLED			= 1;
	public static final int SNAPPING			= 2;

	// host infomation discriminators
	public static final int HI_OS				= 0;
	public static final int HI_CPU				= 1;
	public static final int HI_VCPU				= 2;
	public static final int HI_NCPU				= 3;
	public static final int HI_TIME				= 4;
	public static final int HI_TEXT				= 8;

	// operating systems
	public static final int OS_AIX				= 1;
	public static final int OS_SOL				= 2;
	public static final int OS_HPUX				= 3;
	public static final int OS_NT				= 4;
	public static final int OS_LINUX			= 5;
	public static final int OS_JAVA				= 6;

	// cpus
	public static final int CPU_POWER			= 0;
	public static final int CPU_SPARC			= 1;
	public static final int CPU_X86				= 2;
	public static final int CPU_PARISC			= 3;
	public static final int CPU_JAVA			= 4;

	// time convention
	public static final int TIME_UNIX			= 0;
	public static final int TIME_NT				= 1;
	public static final int TIME_JAVA			= 2;
	
}
