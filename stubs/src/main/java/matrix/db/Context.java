/*
 * Stand-in for the ENOVIA server's Java ADK (matrix.db.Context): a user session on the server.
 * The server itself is not rebuilt: every Context of the JVM works on one in-memory store (see Mql).
 */
package matrix.db;

import java.util.Locale;

import matrix.util.MatrixException;

public class Context implements AutoCloseable {
	public static final int TRANSACTION_TYPE_INACTIVE = 0;
	public static final int TRANSACTION_TYPE_READ = 1;
	public static final int TRANSACTION_TYPE_UPDATE = 2;
	public static final int TRANSACTION_TYPE_ABORTING = 3;

	/** The host a session runs on. */
	public static class Session {
		private final String _host;

		Session(String host) {
			_host = host;
		}

		public String getHost() {
			return _host;
		}
	}

	private final String _url;
	private String _user = "";
	private String _password = "";
	private String _application = "";
	private String _role = "";
	private String _tenant = "";
	private final Locale _locale = Locale.ENGLISH;
	private int _transactionType = TRANSACTION_TYPE_INACTIVE;

	public Context(String url) {
		_url = url == null ? "" : url;
	}

	public void connect() throws MatrixException {
		Mql.connect(this);
	}

	public void shutdown() throws MatrixException {
		close();
	}

	/** Ends the session; a transaction still open is aborted. */
	@Override
	public void close() {
		if (isTransactionActive()) {
			_transactionType = TRANSACTION_TYPE_INACTIVE;
			Mql.end(this, false);
		}
	}

	public Session getSession() {
		return new Session(_url);
	}

	/** Another context of the same user on the same server, with its own transaction (its caller shuts it down). */
	public Context getFrameContext() {
		Context frame = new Context(_url);
		frame._user = _user;
		frame._password = _password;
		frame._application = _application;
		frame._role = _role;
		frame._tenant = _tenant;
		return frame;
	}

	public Context getFrameContext(String name) throws MatrixException {
		return getFrameContext();
	}

	public String getUser() {
		return _user;
	}

	/** A user named "@@tenant" is the internal user of that tenant (the code opens such contexts for background work). */
	public void setUser(String user) {
		_user = user == null ? "" : user;
		if (_user.startsWith("@@"))
			_tenant = _user.substring(2);
	}

	public void setPassword(String password) {
		_password = password;
	}

	public void setApplication(String application) {
		_application = application;
	}

	public String getRole() {
		return _role;
	}

	public void resetRole(String role) throws MatrixException {
		_role = role == null ? "" : role;
	}

	public String getTenant() {
		return _tenant;
	}

	public String getTenantUid() {
		return _tenant;
	}

	public Locale getLocale() {
		return _locale;
	}

	public int getTransactionType() {
		return _transactionType;
	}

	public boolean isTransactionActive() {
		return _transactionType != TRANSACTION_TYPE_INACTIVE;
	}

	public void start(boolean update) throws MatrixException {
		if (isTransactionActive())
			throw new MatrixException("Transaction already active");
		_transactionType = update ? TRANSACTION_TYPE_UPDATE : TRANSACTION_TYPE_READ;
		Mql.begin(this);
	}

	public void commit() throws MatrixException {
		if (!isTransactionActive())
			throw new MatrixException("No transaction active");
		_transactionType = TRANSACTION_TYPE_INACTIVE;
		Mql.end(this, true);
	}

	public void abort() throws MatrixException {
		if (!isTransactionActive())
			throw new MatrixException("No transaction active");
		_transactionType = TRANSACTION_TYPE_ABORTING;
		Mql.end(this, false);
		_transactionType = TRANSACTION_TYPE_INACTIVE;
	}
}
