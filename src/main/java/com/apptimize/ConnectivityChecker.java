package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Component that checks network connectivity status
 */
public class ConnectivityChecker implements SyncedState
{
	private static final String TAG;
	private static final String[] lookupStrings;

	static { // decode the lookup strings
		String[] strings = new String[]{"", "", "", "", "", "", "", "", ""};
		byte[] xorKey = new byte[] {98, 83, 47, 58, 60};
		for (int s = 0; s < strings.length; ++s) {
			char[] chars = strings[s].toCharArray();
			byte keyIndex = 0;
			for (int c = 0; c < chars.length; c++) {
				chars[c] = (char) (((int) chars[c]) ^ xorKey[keyIndex]);
				keyIndex = (byte) ((keyIndex + 1) % xorKey.length);
			}
			strings[s] = new String(chars).intern();
		}
		lookupStrings = strings;
		TAG = ConnectivityChecker.class.getSimpleName();
	}

	private final Context context;
	private AppRuntime settings;
	private boolean cachedConnected = false;
	private ReplicatedState reporter;

	public ConnectivityChecker(final Context context, Boolean reportedConnected, AppRuntime appSettings) {
		this.context = context.getApplicationContext();
		settings = appSettings;
		try {
			reporter = new LookupBuilder(this)
					.register(lookupStrings[7], ConnectivityChecker.class.getDeclaredMethod("", Boolean.TYPE))
					.build(appSettings.getWorker());
		} catch (NoSuchMethodException exc) {
			ApptimizeLogger.errorGatedThrowable(TAG, lookupStrings[8], exc);
		}
		cachedConnected = ServiceLocator.getInstance().getBoolean(context, lookupStrings[6], false);
		if (reportedConnected != null) {
			updateConnected(reportedConnected.booleanValue());
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void report() {
	}

	@Override
	public void refresh() {
	}


	/**
	 * Returns true when the cached flag is set or, given the permission,
	 * when {@link ConnectivityManager} reports no connected or connecting network.
	 */
	public synchronized boolean checkConnectivity() {

		if (cachedConnected) {
			ApptimizeLogger.debugBoth(TAG, lookupStrings[2]);
			return true;
		}

		if (context.getApplicationContext().checkCallingOrSelfPermission(lookupStrings[1]) != PackageManager.PERMISSION_GRANTED) {
			return false;  // without permission we can't do anything
		}

		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(lookupStrings[0]);

		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			ApptimizeLogger.debugBoth(TAG, lookupStrings[3]);
			return true;
		}

		// a network is connected or connecting
		return false;
	}

	/**
	 * @return the cached flag
	 */
	public synchronized boolean isConnected() {
		return cachedConnected;
	}

	private synchronized void setConnected(boolean connected) {
		cachedConnected = connected;
	}

	/**
	 * @return 1 when the cached flag is set, otherwise 0
	 */
	@Override
	public synchronized long checksum() {
		return cachedConnected ? 1 : 0;
	}

	/**
	 * Reports the state of connection change. Interested parties will be notified
	 * and the new state will be saved.
	 */
	public synchronized void updateConnected(boolean connected) {
		setConnected(connected);
		reporter.record(lookupStrings[5], checksum(), connected);
		ServiceLocator.getInstance().putBoolean(context, lookupStrings[4], connected);
	}

}
