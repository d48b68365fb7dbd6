/*
 * Pairs a status string with a message; only code in package welravio can build one, and neither
 * value can change afterwards.
 */
package welravio;

public class Result {
	public static final String OK = "ok";
	public static final String FAIL = "fail";

	/**
	 * Status of a request
	 * 
	 * @return String, "ok" for success "fail" for failure
	 */
	public String getStatus() {
		return status_;
	}

	public String getMessage() {
		return message_;
	}

	/**
	 * Stores both values as given, so status is not limited to OK or FAIL.
	 */
	Result(String status, String message) {
		status_ = status;
		message_ = message;
	}

	private String status_;
	private String message_;
	
}
