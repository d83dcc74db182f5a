/*
 * Checked exception whose message names the user but leaves the password out.
 */
package com.calrevia.admin;

public class PasswordMismatchException extends Exception{
	public PasswordMismatchException( String name, String password )
	{
	    super( "password does not match for user '" + name + "'");
	}
}
