package com.jalrelix.radio;

/**
 * In-memory singleton of the app's general parameters.
 */
public class ParamGeralMemory {

	private static ParamGeralMemory instance;

	// The radio stream that PlayService plays
	public String radioURL;

	/**
	 * Synchronized so concurrent first calls build only one instance; nothing shown clears it.
	 */
	public static synchronized ParamGeralMemory getInstance() {
		if (instance == null) {
			instance = new ParamGeralMemory();
		}
		return instance;
	}
}
