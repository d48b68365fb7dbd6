/*
 * Message-only exception that can be handled together with its siblings through OneException.
 */
package welravio;

public class OnePlatformException extends OneException {
	public OnePlatformException(String message) {
		super(message);
	}
}
