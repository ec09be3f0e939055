/*
 * Callback run after theater mode settings have been reread.
 */
package openlight.co.TheaterMode;

public interface TheaterModeListener {
	public void onTheaterModeChange();
}
