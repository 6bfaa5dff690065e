/*
 * Unchecked exception for crypto failures, optionally carrying a message.
 */
package unnamed;

public class RuntimeCryptoException extends java.lang.RuntimeException {
	public RuntimeCryptoException() {
		super();
	}

	public RuntimeCryptoException(String message) {
		super(message);
	}
}
