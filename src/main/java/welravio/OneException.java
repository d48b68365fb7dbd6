/*
 * Base checked exception for this package; its message goes unchanged to Exception, and the other
 * three exception types here extend it.
 */
package welravio;

public class OneException extends Exception {
	public OneException(String message) {
		super(message);
	}
}
