/*
 * Abstract base for per-screen delegates, with static state shared by every instance. That state
 * is a weakly held registry of active delegates guarded by sActiveDelegatesLock, locale
 * bookkeeping with its own lock, and a cached answer on whether locales are stored automatically.
 * Subclasses supply the content, title, night-mode and start/stop hooks.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;
import androidx.core.os.LocaleListCompat;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppCompatDelegate {
	public static LocaleListCompat sStartedLocales;
	public static Boolean sAutoStoreLocales;
	public static final ArraySet<WeakReference<AppCompatDelegate>> sActiveDelegates;
	public static final Object sActiveDelegatesLock;
	public static boolean sLocaleAlreadyApplied;
	public static LocaleListCompat sRequestedLocales;
	public static final Object sLocaleLock;
	public static final SerialExecutor sLocaleProvider;
	public static final int sDefaultNightMode;

	/**
	 * The answer is looked up once from the service's manifest meta-data and cached in
	 * sAutoStoreLocales. If the service is not found, false is cached.
	 */
	public static boolean isAutoStoreLocalesEnabled(final Context context) {
		if (sAutoStoreLocales == null) {
			try {
				// Reading this field initializes the service class
				int initToken = LocalesMetadataService.initToken;
				// GET_META_DATA is needed for the returned ServiceInfo to carry its metaData
				// bundle.
				int flags = PackageManager.GET_META_DATA | PackageFlags.matchDisabledFlag();
				BaseBundle metaData = context.getPackageManager()
						.getServiceInfo(new ComponentName(context, LocalesMetadataService.class), flags).metaData;
				if (metaData != null) {
					sAutoStoreLocales = metaData.getBoolean("autoStoreLocales");
				}
			} catch (PackageManager.NameNotFoundException e) {
				sAutoStoreLocales = Boolean.valueOf(false);
			}
		}
		return sAutoStoreLocales.booleanValue();
	}

	/**
	 * Holding the lock keeps the scan from racing other threads that change the shared set.
	 */
	public static void removeDelegate(final AppCompatDelegate that) {
		synchronized (sActiveDelegatesLock) {
			Iterator<WeakReference<AppCompatDelegate>> it = sActiveDelegates.iterator();
			while (it.hasNext()) {
				AppCompatDelegate appCompatDelegate = (AppCompatDelegate) ((WeakReference) it.next()).get();
				// Entries whose delegate was already garbage-collected are pruned in the same
				// pass, so the set does not fill with dead references.
				if (appCompatDelegate == that || appCompatDelegate == null) {
					it.remove();
				}
			}
		}
	}

	public abstract void installViewFactory();
	public abstract void onStart();
	public abstract void onStop();
	public abstract boolean requestWindowFeature(final int p0);
	public abstract void setContentView(final View p0);
	public abstract void setContentViewWithParams(final View p0, final ViewGroup.LayoutParams p1);
	public abstract void setLocalNightMode(final int p0);
	public abstract void setTitle(final CharSequence p0);

	static {
		// Locale work is handed to this executor, which wraps a BackgroundExecutor.
		sLocaleProvider = new SerialExecutor(new BackgroundExecutor());
		sDefaultNightMode = -100;
		sRequestedLocales = null;
		sStartedLocales = null;
		sAutoStoreLocales = null;
		sLocaleAlreadyApplied = false;
		// The registry starts empty with an initial capacity of 0.
		sActiveDelegates = new ArraySet(0);
		sActiveDelegatesLock = new Object();
		sLocaleLock = new Object();
	}
}
