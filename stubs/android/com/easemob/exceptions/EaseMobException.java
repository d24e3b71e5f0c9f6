/*
 * Stand-in for com.easemob.exceptions.EaseMobException of the EaseMob (环信) chat SDK 2.x, which
 * no registry serves.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

	private static final long serialVersionUID = 1L;

	public EaseMobException(String message) {
		super(message);
	}
}
