package com.soltevo.tools.vmtools;

/**
 * <p>
 * Check to see if a {@link VirtualMachine}, {@link Datastore}, or
 * {@link Network} object exists before attempting to use
 * </p>
 * 
 */

class EntityNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * In case an {@link EntityNotFoundException} was thrown, specify a message
	 * with the parameter
	 * 
	 * @param msg
	 *            Exception Message
	 */
	EntityNotFoundException(String msg) {
		super(msg);
	}
}
