/* Stand-in for the ENOVIA server's Java ADK (matrix.util.MatrixException): the checked error of every ADK call. */
package matrix.util;

public class MatrixException extends Exception {
	private static final long serialVersionUID = 1L;

	private final StringBuilder _messages;

	public MatrixException(String message) {
		super(message);
		_messages = new StringBuilder(message == null ? "" : message);
	}

	public MatrixException(Throwable cause) {
		super(cause);
		_messages = new StringBuilder(cause.getMessage() == null ? cause.toString() : cause.getMessage());
	}

	public void addMessage(String message) {
		if (_messages.length() > 0)
			_messages.append('\n');
		_messages.append(message);
	}

	@Override
	public String getMessage() {
		return _messages.toString();
	}
}
