/*
 * Static console logger that prints timestamped messages in four categories, each gated by one bit
 * of a single shared level mask. SetDebugLevel replaces the mask and echoes which categories are
 * on. The error, info, trace and etrace methods each test their own bit before printing, so until
 * SetDebugLevel is called only error output appears. Every category has overloads for String,
 * long, int, float, double and Object that differ only in parameter type and all write lines such
 * as "12:34:56, Info: text" to System.out.
 */
package dm.util;

import java.sql.Time;

/**
 *	Verwendungsbeispiel:<br>
 *	SetDebugLevel(DebugOut.DB_INFO | DebugOut.DB_ERROR | DebugOut.DB_TRACE | DebugOut.DB_ETRACE);<br>
 *	Bei Bedarf um weitere Typen (z.B. DB_WARNING) erweitern.<br>
 *	DebugOut.error("test");<br>
 */

public class DebugOut {
	public static final int DB_NONE = 0x00000;		// keine Debugausgaben
	public static final int DB_ERROR = 0x00001;		// Fehlermeldungen
	public static final int DB_INFO = 0x00002;		// andere Meldungen
	public static final int DB_TRACE = 0x00004;		// Trace-Infos
	public static final int DB_ETRACE = 0x00008;	// Trace-Infos, die zu genau/aufwendig geblieben sind aber evtl. noch gebraucht werden
	/**
	 * With all 32 bits set, every "& flag > 0" test in this class passes, so this value enables
	 * each category, including any flag later added as a new bit.
	 */
	public static final int DB_ALL = -1;		// alle Debugausgaben
	
	/**
	 * One mask shared by every caller; the initial DB_ERROR means a program that never calls
	 * SetDebugLevel still sees error messages but nothing else.
	 */
	private static int m_iDebugLevel = DB_ERROR; 		
	
	public static void SetDebugLevel(int iLevel)
	{
		// Builds a readable echo of the mask by appending one label per set bit in fixed order;
		// for example 3 (ERROR | INFO) prints "Debuglevel: ERROR | INFO | " with a trailing
		// separator, while DB_ALL prints all four labels.
		String strDebugLevel = "Debuglevel: ";		
		if((iLevel & DB_ERROR) > 0) 
			strDebugLevel += "ERROR | ";
		if((iLevel & DB_INFO) > 0) 
			strDebugLevel += "INFO | ";
		if((iLevel & DB_TRACE) > 0) 
			strDebugLevel += "TRACE | ";
		if((iLevel & DB_ETRACE) > 0) 
			strDebugLevel += "ETRACE";
		// Zero sets no bit, so nothing was appended above; the text is replaced as a whole rather
		// than left as a bare prefix.
		if(iLevel == DB_NONE) 
			strDebugLevel = "Debuglevel: DB_NONE";
		
		// The new mask takes effect for all later calls; bits outside the four defined flags are
		// stored too, but no method here tests them.
		m_iDebugLevel = iLevel;		
		System.out.println(strDebugLevel);
	}	
	
	// ################################################################
		
	public static void error(String Output)
	{
		// Prints only when the ERROR bit is set; java.sql.Time.toString gives hh:mm:ss in the
		// default time zone, so lines carry no date or milliseconds.
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}
	// ----------------------------------------------------------------	
	public static void error(long Output)
	{
		// Without the numeric overloads a primitive argument would resolve to the Object overload
		// and be boxed; the printed text is the same either way.
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}
	// ----------------------------------------------------------------
	public static void error(int Output)
	{
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}
	// ----------------------------------------------------------------
	public static void error(float Output)
	{
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}	
	// ----------------------------------------------------------------
	public static void error(double Output)
	{
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}	
	// ----------------------------------------------------------------
	public static void error(Object Output)
	{
		// A null argument prints as "null" through string concatenation rather than throwing.
		if((m_iDebugLevel & DB_ERROR) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Error: " + Output);		
	}	
	
	// ################################################################
	
	public static void info(String Output)
	{
		// Same pattern as error but gated by the INFO bit and labelled "Info: ", so the two
		// categories can be switched on independently.
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);
	}
	// --------------------------------------------------------------------------
	public static void info(long Output)
	{
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void info(int Output)
	{
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);		
	}
	
	// --------------------------------------------------------------------------
	public static void info(float Output)
	{
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);		
	}	
	// --------------------------------------------------------------------------
	public static void info(double Output)
	{
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);		
	}	
	// --------------------------------------------------------------------------
	public static void info(Object Output)
	{
		if((m_iDebugLevel & DB_INFO) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Info: " + Output);		
	}	
	
	// ################################################################
	
	public static void trace(String Output)
	{
		// Gated by the TRACE bit; combine flags, e.g. DB_ERROR | DB_TRACE, to see trace lines
		// alongside errors.
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);
	}
	// --------------------------------------------------------------------------
	public static void trace(long Output)
	{
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void trace(int Output)
	{
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void trace(float Output)
	{
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void trace(double Output)
	{
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void trace(Object Output)
	{
		if((m_iDebugLevel & DB_TRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Trace: " + Output);		
	}
	
	// ################################################################
		
	public static void etrace(String Output)
	{
		// ETRACE is a separate bit from TRACE, so enabling TRACE alone does not show these lines;
		// the label printed is "Etrace: ".
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);
	}
	// --------------------------------------------------------------------------
	public static void etrace(long Output)
	{
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void etrace(int Output)
	{
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void etrace(float Output)
	{
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void etrace(double Output)
	{
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);		
	}
	// --------------------------------------------------------------------------
	public static void etrace(Object Output)
	{
		if((m_iDebugLevel & DB_ETRACE) > 0)
			System.out.println(new Time(System.currentTimeMillis()).toString() + ", " + "Etrace: " + Output);		
	}	
}
