/*
 * Tracks whether the device is paired, using a time-limited code kept in PreferenceStore under
 * keys from STRINGS. The main constructor uses manifest, options and stored flags to either stop,
 * mark the device paired, or call refreshPairing, which may submit a StartupTask to
 * ExecutorHolder.threadPool. checkPairing waits for that task and, if pairingConfirmed is set,
 * sets paired and persists completion. The static helpers create, read and extend the code and its
 * one-hour expiry, and setListener reports the result to an EventReporter from the thread pool.
 */
package com.apptimize;

import android.content.Context;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class DevicePairing {

	public final static String TAG = DevicePairing.class.getSimpleName();

	private final static String[] STRINGS = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
	};

	/**
	 * Holds the stored code as last read by refreshPairing, or null when none is stored or it has
	 * expired; a non-null value alone makes isPaired return true.
	 */
	final AtomicReference<String> pairingCode = new AtomicReference<String>(null);
	/**
	 * Future of the submitted StartupTask, or null; checkPairing clears it after waiting, so
	 * refreshPairing can later submit another.
	 */
	private final AtomicReference<Future<?>> pendingTask = new AtomicReference<Future<?>>(null);

	final AtomicBoolean pairingConfirmed = new AtomicBoolean(false);
	final AtomicBoolean paired = new AtomicBoolean(false);
	private final AtomicReference<EventReporter> listener = new AtomicReference<EventReporter>(null);

	final String deviceId;
	final ClientSettings settings;
	final String appVersion;
	final Context context;
	final String apiKey;

	private final boolean devicePairingEnabled;

	public DevicePairing(
			Context context,
			ApptimizeConfig config,
			String deviceId,
			String appVersion,
			String apiKey,
			ClientSettings settings,
			ApptimizeOptions options,
			Properties manifest)
	{

		this.settings = settings;
		this.apiKey = apiKey;
		this.context = context;
		this.appVersion = appVersion;
		this.deviceId = deviceId;

		Boolean manifestEnabled = ManifestSettings.devicePairingEnabled(manifest);
		// A non-null manifest value wins over the option; only a null manifest value falls back to
		// options.
		this.devicePairingEnabled = manifestEnabled != null ? manifestEnabled : options.isDevicePairingEnabled();
		// Returning here leaves paired false and starts no task, so checkPairing returns false
		// unless the state is changed later.
		if (!this.devicePairingEnabled
				|| (ApptimizeStatus.isProductionInstall(context, config) && options.isDeveloperModeDisabled())) {
			return;
		}


		// Treat the device as paired without starting a pairing task
		if (ManifestSettings.skipDevicePairing(manifest)
				|| ApptimizeStatus.isProductionInstall(context, config)
				|| PreferenceStore.getInstance().getBoolean(context, STRINGS[0], false)
				|| PreferenceStore.getInstance().getBoolean(context, STRINGS[1], false)) {
			this.paired.set(true);
			return;
		}

		this.refreshPairing();

		if (FlowSwitch.active) {
			RuntimeFlags.toggled = ! RuntimeFlags.toggled;
		}
	}

	public DevicePairing(Context context, ApptimizeConfig config, String deviceId, String appVersion, String apiKey, ClientSettings settings, boolean paired, boolean enabled)
	{
		this.settings = settings;
		this.apiKey = apiKey;
		this.context = context;
		this.appVersion = appVersion;
		this.deviceId = deviceId;
		this.paired.set(paired);
		this.devicePairingEnabled = enabled;
	}

	/**
	 * Reloads the stored code and starts a pairing task unless one is still running.
	 */
	private void refreshPairing() {
		this.pairingCode.set(getStoredCode(context));

		final Future<?> pending = pendingTask.get();

		// No task starts if already paired, if no unexpired code is stored, without an API key, or
		// while the earlier task is still running.
		if (this.paired.get()
				|| this.pairingCode.get() == null
				|| apiKey == null
				|| (pending != null && !pending.isDone())) {
			return;
		}

		this.pendingTask.set(ExecutorHolder.threadPool.submit(new StartupTask(this)));
	}

	public boolean isPaired() {
		// Looser than checkPairing: an unexpired stored code counts as paired even before any task
		// has confirmed it.
		return paired.get() || pairingCode.get() != null;
	}

	/**
	 * Blocks if there is a check in progress and returns if the user is fully paired yet
	 */
	public boolean checkPairing() {
		final Future<?> pending = pendingTask.get();
		if (pending != null) {
			try {
				pending.get();
			} catch (InterruptedException e) {
				ApptimizeLogger.errorWithThrowable(TAG, STRINGS[6], e);
				// Restores the interrupt flag and returns without clearing pendingTask, so a later
				// call waits on the same task again.
				Thread.currentThread().interrupt();
				return this.paired.get();
			} catch (ExecutionException e) {
				ApptimizeLogger.errorWithThrowable(TAG, STRINGS[4], e);
			}
			// Cleared even after an ExecutionException, so a failed task does not stop
			// refreshPairing from submitting another.
			pendingTask.set(null);

			if (this.pairingConfirmed.get()) {
				paired.set(true);
				markPairingComplete(context);
				if (!FlowSwitch.active) {
					return this.paired.get();
				}
			}
			ApptimizeLogger.error(TAG, STRINGS[5] + pairingCode.get());
		}

		return this.paired.get();
	}

	public boolean isEnabled() {
		return devicePairingEnabled;
	}

	/**
	 * Mark device pairing as completed for this application.
	 */
	public static void markPairingComplete(Context context) {
		PreferenceStore.getInstance().putBoolean(context, STRINGS[12], true);
		ApptimizeLogger.debug(TAG, STRINGS[13]);
	}

	public static String generateCode(Context context) {
		// 1 hour expiry
		Date newEndExpiry = new Date(new Date().getTime() + 3600000);

		SecureRandom rand = new SecureRandom();
		// Each nextInt(65535) yields 0 to 65534, so each of the two random parts takes one of
		// 65535 values.
		String code = String.format(STRINGS[11], rand.nextInt(65535), rand.nextInt(65535));

		PreferenceStore.getInstance().putString(context, STRINGS[8], code);
		PreferenceStore.getInstance().putDate(context, STRINGS[10], newEndExpiry);
		PreferenceStore.getInstance().putBoolean(context, STRINGS[9], false);

		return code;
	}

	public static String getStoredCode(Context context) {
		String storedCode = PreferenceStore.getInstance().getString(context, STRINGS[2], null);
		Date codeExpiry = PreferenceStore.getInstance().getDate(context, STRINGS[3], null);
		// Returns a code only when both it and its expiry are stored and the expiry is not earlier
		// than now, so an expiry equal to the current time still counts.
		if (storedCode != null && codeExpiry != null && !codeExpiry.before(new Date())) {
			return storedCode;
		}

		return null;
	}

	public static String refreshCode(Context context) {
		String storedCode = getStoredCode(context);
		if (storedCode == null) {
			// Ignore requests to extend invalid codes
			return null;
		}

		// 1 hour expiry
		Date newExpiry = new Date(new Date().getTime() + 3600000);
		// The new expiry is one hour from this call, not from the old expiry; the code itself is
		// unchanged.
		PreferenceStore.getInstance().putDate(context, STRINGS[7], newExpiry);
		return storedCode;
	}

	public void addCallback(ListenerRegistry listenerRegistry) {
		if (listenerRegistry == null) {
			return;
		}

		// Listeners are added only while pairing is enabled and not yet paired; once paired,
		// calling this adds nothing.
		if (devicePairingEnabled && !this.paired.get()) {
			new PairingNotifier(context).register(listenerRegistry);
			listenerRegistry.addListener(new PairingListener(this));
		}
	}

	final void resync() {
		this.refreshPairing();
	}

	public void setListener(EventReporter reporter) {
		this.listener.set(reporter);
		// Runs notifyListener on the pool because it calls checkPairing, which can block on the
		// pending task.
		ExecutorHolder.threadPool.execute(this::notifyListener);
	}

	final void notifyListener() {
		if (this.listener.get() != null) {
			// Upload is enabled only when pairing is confirmed and pairing is enabled.
			this.listener.get().setUploadEnabled(checkPairing() && this.devicePairingEnabled);
		}
	}

	// Strings are stored XOR-masked and unmasked on class load
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask repeats every five characters, e.g. index 7 gives 7 % 5 = 2 and mask 17.
			switch (i % 5) {
				case 0:
					mask = 45;
					break;
				case 1:
					mask = 33;
					break;
				case 2:
					mask = 17;
					break;
				case 3:
					mask = 19;
					break;
				default:
					mask = 24;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
