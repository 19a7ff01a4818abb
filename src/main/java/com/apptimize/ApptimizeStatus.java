/*
 * Gathers device, process and app facts for the SDK and caches the costly ones in static fields.
 * The static initializer first builds stringTable, which supplies preference keys, log messages
 * and comparison values for most methods, so it must finish before any of them runs; Java class
 * initialization ensures that. Version, debug-build and ABI checks are computed once and kept in
 * nullable statics, where null means not yet computed. Every package lookup goes through
 * getPackageInfoLimited, and each caller catches both NameNotFoundException and RuntimeException,
 * logs, and returns a fallback. Other helpers find the current Activity, run work on or off the
 * main thread, tag traffic and join strings.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApptimizeStatus {

    /**
     * Set to the simple class name in the static block and passed as the tag to every log call in
     * this class.
     */
    public static final String logTag;
    /**
     * Null until checkAppVersion runs; after that it stays non-null, so the version check happens
     * at most once per process unless reset elsewhere.
     */
    private static Boolean isFirstLaunch;
    /**
     * Filled by the same checkAppVersion call as isFirstLaunch, so reading either getter computes
     * both.
     */
    private static Boolean versionUpdated;
    /**
     * Cached result of isDebugBuild, written only inside the synchronized isDebuggable.
     */
    private static Boolean debuggable;
    /**
     * Cached by getCpuAbi and read by the ABI predicates below.
     */
    private static String cpuAbi;
    /**
     * Handler bound to the main looper, or null if Looper.getMainLooper() returned null when the
     * class loaded; postToMainThread checks for null.
     */
    private static Handler mainHandler;

    private static Thread thread;

    /**
     * The three characters that isDebugBuild requires in a certificate subject name.
     */
    private static final Set<String> requiredCertificateChars;
    private static final String[] stringTable;
    static {
        // Each constant is decoded by XOR-ing its characters with a repeating five-value key.
        String[] encodedStrings = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""
        };
        // Each entry is decoded into a new array slot; the key cycles by position, so position 6
        // gives 6 % 5 = 1 and key 71, and position 12 gives 2 and key 52.
        String[] decodedStrings = new String[encodedStrings.length];
        for (int slot = 0; slot < encodedStrings.length; slot++) {
            char[] chars = encodedStrings[slot].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 27;
                        break;
                    case 1:
                        key = 71;
                        break;
                    case 2:
                        key = 52;
                        break;
                    case 3:
                        key = 79;
                        break;
                    default:
                        key = 26;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            }
            // intern() makes equal decoded strings share one instance.
            decodedStrings[slot] = new String(chars).intern();
        }
        stringTable = decodedStrings;
        logTag = ApptimizeStatus.class.getSimpleName();
        isFirstLaunch = null;
        versionUpdated = null;
        thread = null;

        // Must come after stringTable is assigned, because it reads entries 50 to 52.
        requiredCertificateChars = new HashSet<String>(Arrays.asList(stringTable[52], stringTable[51], stringTable[50]));

        // Without a main looper there is no handler, so postToMainThread falls back to the thread
        // pool.
        mainHandler = (Looper.getMainLooper() != null) ? new Handler(Looper.getMainLooper()) : null;
        debuggable = null;
        cpuAbi = null;
    }

    public static String getStoredInstallId(Context context, ApptimizeConfig config)
    {
        // Uses the application context so that no Activity is held by the preference store or the
        // editor task.
        context = context.getApplicationContext();
        final AtomicReference<String> installId = new AtomicReference<String>(null);
        // A fast read of the stored id; null means nothing is stored or the store has no value
        // ready yet.
        installId.set(PreferenceStore.getInstance().getString(context,
                stringTable[46], null));
        if (installId.get() == null) {
            // The InstallIdEditor gets the same AtomicReference, so if runWhenReady runs it before
            // this method returns, the caller sees the id it stored. Otherwise the method returns
            // null and the write happens later.
            PreferenceStore.getInstance().runWhenReady(context, new InstallIdEditor(installId, stringTable[46]));
        }
        return installId.get();
    }

    /**
     * Triggers checkAppVersion on first use; after that the cached flag is returned with no
     * package lookup.
     */
    public static boolean checkFirstLaunch(Context context, ApptimizeConfig config) {
        if ((ApptimizeStatus.isFirstLaunch == null)) {
            checkAppVersion(context, config);
        }
        return ApptimizeStatus.isFirstLaunch;
    }

    public static boolean isVersionUpdated(Context context, ApptimizeConfig config) {
        if ((ApptimizeStatus.versionUpdated == null)) {
            checkAppVersion(context, config);
        }
        return ApptimizeStatus.versionUpdated;
    }

    /**
     * Stores the version as "versionName versionCode" and compares it with the last stored value.
     * For example, "1.2 5" with nothing stored sets both flags true and saves it; the same "1.2 5"
     * on a later launch leaves both false; "1.3 6" leaves isFirstLaunch false, sets versionUpdated
     * true and saves the new value.
     */
    private static void checkAppVersion(Context context, ApptimizeConfig config) {
        // Both flags are made non-null before the lookup, so if the lookup fails they stay false
        // and the getters do not retry.
        ApptimizeStatus.isFirstLaunch = false;
        ApptimizeStatus.versionUpdated = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = ApptimizeStatus.getPackageInfoLimited(context, 0);
        } catch (final PackageManager.NameNotFoundException exception) {
            ApptimizeLogger.errorWithThrowable(ApptimizeStatus.logTag, stringTable[12], exception);
            return;
        } catch (RuntimeException e) {
            ApptimizeLogger.errorWithThrowable(ApptimizeStatus.logTag, stringTable[12], e);
            return;
        }
        String appVersionString = packageInfo.versionName + " " + packageInfo.versionCode;
        String lastStoredVersion = PreferenceStore.getInstance().getString(context, ApptimizeStatus.stringTable[14], null);
        ApptimizeStatus.isFirstLaunch = (lastStoredVersion == null);
        // When the stored version matches, versionUpdated stays false and nothing is written.
        if ((lastStoredVersion != null) && appVersionString.equals(lastStoredVersion)) {
            return;
        }
        ApptimizeStatus.versionUpdated = true;
        PreferenceStore.getInstance().setString(context, ApptimizeStatus.stringTable[14], appVersionString);
    }

    public static String getStoredUserId(final Context context) {
        return PreferenceStore.getInstance().getString(context, stringTable[35], null);
    }

    public static void storeUserId(final Context context, final String userIdValue) {
        // The write is deferred until the preference store is ready, so getStoredUserId called
        // right after may still return the old value.
        PreferenceStore.getInstance().runWhenReady(context, new UserIdPreferenceWriter(userIdValue));
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean hasFocusedActivity(Context context) {
        Activity activity = findCurrentActivity(context);
        return activity != null && activity.hasWindowFocus();
    }

    /**
     * Tries three sources in order: the context itself, the base of a ContextWrapper (one level
     * only), and then a reflective lookup. Every failure in the reflective path is logged remotely
     * with its own message and returns null.
     */
    public static Activity findCurrentActivity(Context context) {
        boolean controlFlag = Apptimize.controlFlag;
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }
        // The reflective lookup runs only when DebugChecks.tryEnter succeeds, and the finally
        // block always pairs it with DebugChecks.exit.
        if (DebugChecks.tryEnter()) {
            // look the activity up by reflection through a static holder object
            try {
                Class<?> holderClass = Class.forName(stringTable[27]);
                Object holder = holderClass.getMethod(stringTable[25]).invoke(null);
                Field recordsField = holderClass.getDeclaredField(stringTable[24]);
                recordsField.setAccessible(true);
                // A null records map means no activity records are available, so the method
                // returns null.
                Object records = recordsField.get(holder);
                if (records == null) {
                    return null;
                }
                Iterator<?> iterator = ((Map<?, ?>) records).values().iterator();
                do {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Object record = iterator.next();
                    Class<?> recordClass = record.getClass();
                    Field stateField = recordClass.getDeclaredField(stringTable[20]);
                    stateField.setAccessible(true);
                    // The first record whose boolean field reads false gives the returned
                    // Activity; if no record qualifies, the loop ends and null is returned.
                    if (!stateField.getBoolean(record)) {
                        Field activityField = recordClass.getDeclaredField(stringTable[26]);
                        activityField.setAccessible(true);
                        return (Activity) activityField.get(record);
                    }
                } while (!controlFlag);
                return null;
            }
            catch (ClassNotFoundException classNotFoundException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[23], classNotFoundException);
                return null;
            }
            catch (IllegalAccessException illegalAccessException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[32], illegalAccessException);
                return null;
            }
            catch (InvocationTargetException invocationTargetException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[22], invocationTargetException);
                return null;
            }
            catch (NoSuchFieldException noSuchFieldException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[28], noSuchFieldException);
                return null;
            }
            catch (NoSuchMethodException noSuchMethodException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[31], noSuchMethodException);
                return null;
            }
            catch (ClassCastException classCastException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[21], classCastException);
                return null;
            }
            catch (NullPointerException nullPointerException) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[30], nullPointerException);
                return null;
            }
            catch (Exception exception) {
                ApptimizeLogger.errorRemoteWithThrowable(ApptimizeStatus.logTag, stringTable[29], exception);
                return null;
            }
            finally {
                DebugChecks.exit();
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls do not both run the certificate scan and race on
     * the cached field.
     */
    public synchronized static boolean isDebuggable(Context context, ApptimizeConfig config) {
        if (ApptimizeStatus.debuggable == null) {
            ApptimizeStatus.debuggable = ApptimizeStatus.isDebugBuild(context, config);
        }
        return ApptimizeStatus.debuggable;
    }

    /**
     * Returns true at once if the running app's ApplicationInfo has FLAG_DEBUGGABLE. Otherwise it
     * parses each signing certificate and returns true when one has a subject that contains every
     * required character. Lookup or factory failures log a warning and return false.
     */
    private static boolean isDebugBuild(Context context, ApptimizeConfig config) {
        boolean controlFlag = Apptimize.controlFlag;
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return true;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = ApptimizeStatus.getPackageInfoLimited(context, PackageManager.GET_SIGNATURES);
        }
        catch (final PackageManager.NameNotFoundException nameNotFoundException) {
            ApptimizeLogger.warningTaggedWithThrowable(ApptimizeStatus.logTag, stringTable[41], nameNotFoundException);
            return false;
        }
        catch (RuntimeException e) {
            ApptimizeLogger.warningTaggedWithThrowable(ApptimizeStatus.logTag, stringTable[41], e);
            return false;
        }
        CertificateFactory certificateFactory;
        try {
            certificateFactory = CertificateFactory.getInstance(stringTable[42]);
        }
        catch (CertificateException e) {
            ApptimizeLogger.warningTaggedWithThrowable(logTag, stringTable[39], e);
            return false;
        }
        final Signature[] signatures = packageInfo.signatures;
        int i = 0;
        while (i < signatures.length) {
            try {
                // A certificate that fails to parse is logged and skipped, and the loop goes on to
                // the next signature.
                final X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signatures[i].toByteArray()));
                // the subject name, split into single characters, must contain all required characters
                if (new HashSet<String>(Arrays.asList(x509Certificate.getSubjectX500Principal().getName().split(""))).containsAll(requiredCertificateChars)) {
                    return true;
                }
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && config != null) {
                    // A certificate event is recorded only when the fetched package info is
                    // debuggable and a config was given; a null config skips telemetry.
                    config.getTelemetry().track(Events.CERTIFICATE, new CertificateEvent(x509Certificate));
                }
            }
            catch (CertificateException ex) {
                ApptimizeLogger.warningWithThrowable(ApptimizeStatus.logTag, stringTable[40], ex);
            }
            ++i;
            if (controlFlag) {
                return false;
            }
        }
        return false;
    }

    /**
     * An explicit device name from the options takes priority. Otherwise the name is the model
     * plus the first six characters of keyPrefix, so keyPrefix must have at least six characters
     * or substring throws StringIndexOutOfBoundsException.
     */
    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String keyPrefix)
    {
        if (apptimizeOptions.getDeviceName() != null) {
            return apptimizeOptions.getDeviceName();
        }
        return android.os.Build.MODEL + " " + keyPrefix.substring(0, 6);
    }

    /**
     * The returned object holds two fixed values from the string table, the OS release, the
     * debuggable flag given by the caller, and the app version name, which falls back to a table
     * value when the lookup fails.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean isDebuggable) throws JSONException {
        JSONObject deviceObject = new JSONObject();
        deviceObject.put(stringTable[3], stringTable[9]);
        deviceObject.put(stringTable[8], stringTable[6]);
        deviceObject.put(stringTable[4], android.os.Build.VERSION.RELEASE);
        deviceObject.put(stringTable[5], isDebuggable);
        deviceObject.put(stringTable[7], getAppVersionName(context));
        return deviceObject;
    }

    public static String getCpuAbi() {
        if (cpuAbi != null) {
            return cpuAbi;
        }
        // Before Lollipop the single CPU_ABI field is read; from Lollipop on, the first entry of
        // SUPPORTED_ABIS is used, which is the device's preferred ABI.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !Apptimize.controlFlag) {
            cpuAbi = android.os.Build.CPU_ABI;
        } else {
            cpuAbi = android.os.Build.SUPPORTED_ABIS[0];
        }
        return cpuAbi;
    }
    /**
     * True only when the ABI starts with table entry 44, does not equal entry 43, and isX86Cpu is
     * false.
     */
    public static boolean isArmCpu() { 
        String cpuAbi = getCpuAbi();
        if (cpuAbi.startsWith(stringTable[44])) {
            if (cpuAbi.equals(stringTable[43]) || isX86Cpu()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public static boolean isX86Cpu() { 
        String cpuAbi = getCpuAbi();
        // True when the ABI exactly equals entry 16 or starts with entry 15.
        if (!cpuAbi.equals(stringTable[16])) {
            if (!cpuAbi.startsWith(stringTable[15])) {
                return false;
            }
        }
        return true;
    }

    public static boolean is64BitAbi() {
        String cpuAbi = getCpuAbi();
        if (cpuAbi.endsWith(stringTable[45])) {
            return true;
        }
        return false;
    }

    public static boolean isDefaultAbi() {
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.equals(stringTable[38]))
            return false;
        return true;
    }

    /**
     * Despite the name, this runs the clipboard task inline when already on the main thread, and
     * otherwise on a new thread named taskName that the caller waits for with join.
     */
    public static void runBlockingOnMainThread(final Context context, final ClipData clipData, final String taskName) {
        Runnable task = new SetPrimaryClipTask(context, clipData, taskName);
        if (isOnMainThread()) {
            task.run();
            if (!Apptimize.controlFlag) {
                return;
            }
        }
        Thread thread = new Thread(task, taskName);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException ex) {
            ApptimizeLogger.infoTagged(ApptimizeStatus.logTag, stringTable[33] + taskName + stringTable[34]);
            Thread.currentThread().interrupt();
        }
    }

    public static boolean isMainProcess(Context context) {
        try {
            // Compares the package's default process name with this process's name.
            // getCurrentProcessName returns "" when it cannot tell, which makes this false.
            return ApptimizeStatus.getPackageInfoLimited(context, 0).applicationInfo.processName.equals(ApptimizeStatus.getCurrentProcessName(context));
        } catch (final PackageManager.NameNotFoundException ex) {
            ApptimizeLogger.errorTagged(ApptimizeStatus.logTag, stringTable[37]);
        } catch (RuntimeException e) {
            ApptimizeLogger.errorTagged(ApptimizeStatus.logTag, stringTable[37]);
        }
        return false;
    }

    public static boolean hasActivityInOtherProcess(Context context) {
        boolean controlFlag = Apptimize.controlFlag;
        try {
            // A lookup failure returns true here, unlike the other lookups, so the answer leans
            // toward another process existing. An app with no declared activities returns false.
            PackageInfo packageInfo = ApptimizeStatus.getPackageInfoLimited(context, PackageManager.GET_ACTIVITIES);
            final ActivityInfo[] activities = packageInfo.activities;
            int length = activities.length;
            int i = 0;
            do {
                if (i >= length) {
                    return false;
                }
                if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                }
                ++i;
            } while (!controlFlag);
            return false;
        } catch (final PackageManager.NameNotFoundException ex) {
            ApptimizeLogger.errorTagged(ApptimizeStatus.logTag, stringTable[36]);
            return true;
        } catch (RuntimeException e) {
            ApptimizeLogger.errorTagged(ApptimizeStatus.logTag, stringTable[36]);
            return true;
        }
    }

    public static String getCurrentProcessName(Context context) {
        boolean controlFlag = Apptimize.controlFlag;
        // Finds this process by matching its pid in the running-process list. A missing
        // ActivityManager or list, or no match, logs a warning and returns "".
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(stringTable[49]);
        final List<ActivityManager.RunningAppProcessInfo> list = activityManager == null ? null : activityManager.getRunningAppProcesses();

        if (list == null) {
            ApptimizeLogger.warningTagged(ApptimizeStatus.logTag, stringTable[47]);
            return "";
        }
        for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
            if (runningAppProcessInfo.pid == android.os.Process.myPid()) {
                return runningAppProcessInfo.processName;
            }
            if (controlFlag) {
                break;
            }
        }
        ApptimizeLogger.warningTagged(ApptimizeStatus.logTag, stringTable[48]);
        return "";
    }

    public static String getServiceProcessName(final Context context, final String serviceClassName) {
        boolean controlFlag = Apptimize.controlFlag;
        try {
            // Returns the process name of the first declared service whose class name equals
            // serviceClassName. An absent service list, no match, or a lookup failure returns "".
            PackageInfo packageInfo = getPackageInfoLimited(context, PackageManager.GET_SERVICES);
            if ((packageInfo != null) && (packageInfo.services != null)) {
                final ServiceInfo[] services = packageInfo.services;
                for (final ServiceInfo serviceInfo : services) {
                    if ((serviceInfo.name != null) && (serviceInfo.name.equals(serviceClassName))) {
                        return serviceInfo.processName;
                    }
                    if (controlFlag) {
                        break;
                    }
                }
            }
            ApptimizeLogger.warningTagged(logTag, stringTable[1] + serviceClassName + stringTable[0]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            ApptimizeLogger.errorTagged(logTag, stringTable[2]);
        } catch (RuntimeException e) {
            ApptimizeLogger.errorTagged(logTag, stringTable[2]);
        }
        return "";
    }

    public static String getAppVersionName(Context context) {
        try {
            return getPackageInfoLimited(context, 0).versionName;
        } catch (final PackageManager.NameNotFoundException exception) {
            ApptimizeLogger.errorWithThrowable(ApptimizeStatus.logTag, stringTable[10], exception);
        } catch (RuntimeException e) {
            ApptimizeLogger.errorWithThrowable(ApptimizeStatus.logTag, stringTable[10], e);
        }
        // Reached only after a failed lookup, so callers get table entry 11 in place of the real
        // version name.
        return stringTable[11];
    }

    public static String getDeviceModelName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        // charAt(0) throws StringIndexOutOfBoundsException on an empty manufacturer. A lowercase
        // first letter is capitalized, so "acme" with model "X1" gives "Acme X1".
        if (Character.isLowerCase(manufacturer.charAt(0))) {
            return Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1) + " " + android.os.Build.MODEL;
        }
        return manufacturer + " " + android.os.Build.MODEL;
    }
    public static String getSdkVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public static boolean isExplicitlyEnabled(Activity activity) {
        // A null activity gives false. The annotation is seen only if it is retained at runtime,
        // and only on the activity's own runtime class.
        return (activity != null) && activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class);
    }

    /**
     * The main thread handler may be null if no main looper was available when this class
     * was loaded.
     * 
     * If the handler is null the task is submitted to a background executor.
     */
    public static void postToMainThread(final BaseTask baseTask) {
        // The task is wrapped once, so the same runnable is given to the handler or the pool.
        final Runnable runnable = new MainThreadRunnable(baseTask);
        if (mainHandler != null) {
            mainHandler.post(runnable);
            if (!Apptimize.controlFlag) {
                return;
            }
        }
        ExecutorHolder.threadPool.submit(runnable);
    }

    public static boolean isProductionInstall(final Context context, final ApptimizeConfig config) {
        return !isDebuggable(context, config);
    }

    public static File getExternalFilesDirectory(final Context context) {
        File storageDirectory = null;
        // allowThreadDiskWrites returns the previous policy, and the finally block restores it
        // even if directory creation throws.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            storageDirectory = new File(context.getExternalFilesDir(null), stringTable[17]);
            storageDirectory.mkdirs();
            return storageDirectory;
        }
        finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    public static void tagThreadForTraffic() {
        boolean controlFlag = Apptimize.controlFlag;
        // The thread id is cast to int and moved up by steps of 100 until it is outside -256..-1,
        // which TrafficStats reserves for system use. For example, -250 becomes -150, then -50,
        // then 50, while an id of 5 stays 5.
        int selectedTag = (int)Thread.currentThread().getId();
        // move the tag out of the range -256..-1
        do {
            if (selectedTag < -256 || selectedTag > -1) {
                break;
            }
            selectedTag += 100;
        } while (!controlFlag);
        TrafficStats.setThreadStatsTag(selectedTag);
    }

    /**
     * The separator goes only between items, so a, b and c with "," give "a,b,c", one item gives
     * just that item, and an empty collection gives "".
     */
    public static String joinStrings(final Collection<String> collection, final String separator) {
        boolean controlFlag = Apptimize.controlFlag;
        final StringBuilder sb = new StringBuilder();
        final Iterator<String> iterator = collection.iterator();
        while (iterator.hasNext()) {
            sb.append(iterator.next());
            if (!iterator.hasNext()) {
                continue;
            }
            sb.append(separator);
            if (controlFlag) {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * A null argument fails with NullPointerException when the Long is unboxed.
     */
    public static Date toDate(final Long n) {
        return new Date(n);
    }

    public static PackageInfo getPackageInfoLimited(Context context, int flags) throws PackageManager.NameNotFoundException {
        // a positive countdown makes the call fail once it reaches zero
        if (PackageInfoFailures.failureCountdown > 0 && --PackageInfoFailures.failureCountdown == 0) {
            ApptimizeLogger.debugRemote(logTag, stringTable[18]);
            throw new RuntimeException(stringTable[19]);
        }

        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }
}
