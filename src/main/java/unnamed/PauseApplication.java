package unnamed;

// called when the application gets a pause callback
public interface PauseApplication {
	/**
	 * Called on pause; implementers push a url to come back to.
	 */
	void pauseApplication ();
}
