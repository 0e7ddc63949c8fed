package com.apptimize;

/**
 * Class used to report events to Apptimize.
 * It accepts a name for the event and an optional value.
 */
class EventReporter {

	final TaskExecutor executor;

	/**
	 * Creates a reporter that hands events to the executor.
	 *
	 * @param executor an interface to transfer task for executing
	 */
	EventReporter(TaskExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Sends an event to Apptimize.
	 *
	 * @param eventName the name of the event
	 * @param eventArgument the value of the event
	 */
	public void reportEvent(String eventName, String eventArgument) {
		if (eventName == null) {
			return;
		}

		// Encrypt eventArgument if nonempty.
		if ("".equals(eventArgument)) {
			eventArgument = "";
		} else {
			eventArgument = PayloadUtils.rsaEncrypt(eventArgument);
		}

		executor.onError(ErrorCode.EVENT, new EventReportTask(this, eventName, eventArgument));
	}
}
