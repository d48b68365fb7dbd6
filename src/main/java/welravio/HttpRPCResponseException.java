/*
 * Subtype of OneException that passes its message straight to the superclass.
 */
package welravio;

public class HttpRPCResponseException extends OneException {
	public HttpRPCResponseException(String message) {
		super(message);
	}
}
