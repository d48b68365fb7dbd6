/*
 * Checked exception that carries only a message and can be caught as OneException.
 */
package welravio;

public class HttpRPCRequestException extends OneException {
	public HttpRPCRequestException(String message) {
		super(message);
	}
}
