/*
 * Reads the current stack through a fresh Exception to describe a calling frame.
 */
package antivirus2018.booster.cleaner.diagnostics;

public abstract class CallerTrace {
	public static String getFileLineMethod(int step) {
		StackTraceElement[] traceElements = new Exception().getStackTrace();
		// Index 0 is this method, so step 2 from AppLog.error picks error's caller; a step past
		// the stack depth throws.
		StackTraceElement traceElement = traceElements[step];

		return new StringBuffer().append("[").append(traceElement.getFileName()).append(" | ")
				.append(traceElement.getLineNumber()).append(" | ").append(traceElement.getMethodName()).append("]")
				.toString() + " ";
	}

	public static String getCallerMethodName() {
		StackTraceElement[] traceElements = new Exception().getStackTrace();
		StackTraceElement traceElement = traceElements[1];
		return traceElement.getMethodName();
	}
}
