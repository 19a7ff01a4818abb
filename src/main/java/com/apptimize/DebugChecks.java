/*
 * Sets up method hooking inside the running app and routes each hooked call to the listeners or
 * interceptor registered for that method. tryInitialize loads a helper class from an embedded jar,
 * picks a base64 payload for the CPU and Android release, writes it to a file and passes its path
 * to the helper's init method. initialize then runs the delegate's setup, probes that hooks really
 * fire, verifies them and only then sets ready. After that, the register and remove methods keep
 * per-method listener lists and ask the delegate to hook or unhook, while dispatchInvocation is
 * where every hooked call arrives. Static flags shared by all of these (started, ready, active,
 * sdkEnabled, hooksSuspended) drive canHook and getStatus, and most mutators lock on the class.
 */
package com.apptimize;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DebugChecks {

    /**
     * installHooks reports success only when this flag and the two below are all true; checkGc and
     * a failed calendar probe in installHooks clear it.
     */
    static boolean hooksInstalled = false;

    static boolean verified = false;

    static boolean reflectionOk = false;

    /**
     * Picked once at class init by release, N and later versus earlier. decode reads no other
     * static state, so it can run here even though stringTable is only filled by the static block
     * further down.
     */
    public static String tag = isNougatOrLater() ? decode("") : decode("");

    // whether a load attempt has been made, regardless of success
    private static boolean fallbackTried = false;

    // whether the loaded class was successfully initialized
    private static boolean invoked = false;

    /**
     * Set by the first startHooks call before any check, so later calls return at once even when
     * that first attempt bailed out.
     */
    private static boolean patched = false;

    /**
     * Both switches default to on and are independent; getStatus, canHook, isEnabled and isReady
     * each combine them differently.
     */
    private static boolean active = true;

    private static boolean sdkEnabled = true;

    /**
     * Set by initialize just before the delegate's own setup, so isDelegateReady is already true
     * while that setup and the hook probes run.
     */
    private static boolean initStarted = false;

    /**
     * Set only at the very end of a fully successful initialize; nothing in this class clears it.
     */
    private static boolean ready = false;

    private static boolean started = false;

    /**
     * Volatile because dispatchInvocation reads it without the class lock while other threads flip
     * it through enableBypass and disableBypass.
     */
    private static volatile boolean bypass = false;

    /**
     * Entered and exited around each dispatch so isInHookDispatch can tell whether a dispatch is
     * in progress.
     */
    private static final CallCounter recursionGuard = new CallCounter();
    /**
     * Incremented at the top of every dispatchInvocation, before the bypass test, so installHooks
     * can compare a reading before and after a probe call to learn whether the hook fired.
     */
    public static final AtomicInteger invocationCount = new AtomicInteger(0);
    /**
     * CopyOnWriteArrayList lets invokeHook iterate a list outside the class lock while other
     * threads add or remove listeners, without a ConcurrentModificationException.
     */
    private static Map<Method, CopyOnWriteArrayList<HookListener>> listeners =
            new HashMap<Method, CopyOnWriteArrayList<HookListener>>();
    /**
     * At most one interceptor per method; it takes precedence over listeners in invokeHook. A
     * method present here is already hooked, so registerListener and removeListener skip the
     * delegate's hook and unhook for it.
     */
    private static Map<Method, HookInterceptor> interceptors = new HashMap<Method, HookInterceptor>();

    /**
     * Null until tryInitialize builds it from the loaded class; every use here checks for null
     * first.
     */
    private static HookDelegate delegate;

    /**
     * Filled by loadJarClass; invokeBooleanCheck and invokeWithLevel call static methods on it
     * reflectively.
     */
    private static Class<?> loadedClass = null;

    private static String infoText;

    /**
     * Null after initialize starts and stays so on success; it only holds text once setInfo
     * records a failure.
     */
    public static synchronized String getInfo() {
        return infoText;
    }

    /**
     * Appends the delegate's error detail when one exists, then sends the combined text to the
     * remote debug log.
     */
    private static synchronized void setInfo(String s) {
        infoText = s;
        if (delegate != null && delegate.getErrorDetail() != null) {
            infoText += "" + delegate.getErrorDetail();
        }
        Logger.debugRemote(stringTable[6], stringTable[5] + infoText);
    }

    /**
     * While suspended, canHook follows sdkEnabled instead of active.
     */
    public static synchronized void suspendHooks() {
        hooksSuspended = true;
    }

    public static synchronized void resumeHooks() {
        hooksSuspended = false;
    }

    /**
     * Unsynchronized read; true only after initialize got as far as the delegate setup and the
     * delegate still reports itself available.
     */
    public static boolean isDelegateReady() {
        return initStarted && delegate != null && delegate.isAvailable();
    }

    /**
     * initialize already releases the delegate in its finally block, so this is for releases
     * outside that path.
     */
    public static void shutdown() {
        if (delegate != null) {
            delegate.release();
        }
    }

    /**
     * Only turning it off is logged; turning it on is silent.
     */
    public static void setActive(boolean active) {
        DebugChecks.active = active;
        if (!active) {
            Logger.infoTagged(stringTable[48], stringTable[47]);
        }
    }

    public static void setSdkEnabled(boolean sdkEnabled) {
        DebugChecks.sdkEnabled = sdkEnabled;
        if (!sdkEnabled) {
            Logger.infoTagged(stringTable[143], stringTable[144]);
        }
    }

    /**
     * Until this runs, getStatus returns its first message and isReadyToStart stays false.
     */
    public static void markStarted() {
        started = true;
    }

    /**
     * Checks run in a fixed order and the first match wins. For example, started with active off,
     * sdkEnabled on and ready true passes the both-off, not-ready and both-on tests and active is
     * false, so the result is entry 149. With both switches on but not ready it returns entry 148.
     */
    public static synchronized String getStatus() {
        if (!started) {
            return stringTable[150];
        }
        if (!active && !sdkEnabled) {
            return stringTable[145];
        }
        if (!ready) {
            return stringTable[148];
        }
        if (active && sdkEnabled) {
            return stringTable[147];
        }
        if (active) {
            return stringTable[146];
        }
        return stringTable[149];
    }

    /**
     * Examples: ready, not suspended and active on gives true whatever sdkEnabled is; ready,
     * suspended, sdkEnabled off gives false even if active is on. Without ready it is always
     * false.
     */
    public static synchronized boolean canHook() {
        return ready && (!hooksSuspended && active || hooksSuspended && sdkEnabled);
    }

    /**
     * True only in the window after markStarted and before initialize succeeds.
     */
    public static synchronized boolean isReadyToStart() {
        return started && !ready;
    }

    /**
     * Ignores sdkEnabled and suspension, unlike canHook.
     */
    public static synchronized boolean isReady() {
        return ready && active;
    }

    public static synchronized boolean isEnabled() {
        return active || sdkEnabled;
    }

    public static boolean isLibLoaded() {
        return libLoaded;
    }

    /**
     * While set, hooked calls on View receivers skip all listeners and interceptors and return the
     * original result; they are still counted in invocationCount.
     */
    public static void enableBypass() {
        bypass = true;
    }

    public static void disableBypass() {
        bypass = false;
    }

    // reentrancy guard for work that may itself run hooked methods
    private static final ThreadLocal<Boolean> entered = new ThreadLocal<Boolean>();

    /**
     * Per-thread guard: returns false if this thread already entered, true after marking it. Each
     * true result must be followed by exit, or every later tryEnter on that thread fails.
     */
    static boolean tryEnter() {
        if (entered.get() != null) {
            return false;
        }
        entered.set(Boolean.TRUE);
        return true;
    }

    /**
     * Clears the mark for the current thread no matter how many tryEnter calls returned false.
     */
    static void exit() {
        entered.remove();
    }

    /**
     * True between recursionGuard.enter and exit in dispatchInvocation.
     */
    public static boolean isInHookDispatch() {
        return recursionGuard.count() > 0;
    }

    private static boolean checkFallback() {
        return false;
    }

    /**
     * Does the real load at most once: after fallbackTried is set, every call returns the cached
     * invoked result. skipDisk true, as from startHooks, skips the rollout restriction and device
     * checks.
     */
    private static boolean tryInitialize(final Context context, final Telemetry telemetry, boolean skipDisk) {
        if (fallbackTried) {
            return invoked;
        }

        // Returns before fallbackTried is set, so a later call runs these early checks again
        // rather than using the cache.
        if (isAboveQ()) {
            return false;
        }

        if (!skipDisk && RolloutManager.isRestricted()) {
            reportSupport(telemetry, true, stringTable[104]);
            return false;
        }

        // checkDeviceSupport has already reported the reason when it returns true; fallbackTried
        // is still unset here too.
        if (!skipDisk && isLollipopOrLater() && checkDeviceSupport(telemetry)) {
            // the device is blocked from hooking
            return false;
        }

        // From here on any result, success or failure, is cached for later calls.
        fallbackTried = true;

        if (checkFallback()) {
            telemetry.getReporter().reportError(stringTable[85], stringTable[84], Build.BRAND + stringTable[83] + Build.MODEL);
            return false;
        }

        // Parallel lists: name i describes payload i and is used only in the success log.
        List<String> base64DexFiles = new ArrayList<String>();
        List<String> base64DexFilesNames = new ArrayList<String>();
        // Returns the previous policy, which the outer finally restores on every exit path.
        final StrictMode.ThreadPolicy originalPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // Before Lollipop nothing is added, so control falls to the empty-list check below,
            // which reports and returns false.
            if (isLollipopOrLater()) {
                // loadJarClass returns null on any load failure, which ends the attempt with no
                // report.
                loadedClass = loadJarClass(context, stringTable[105], stringTable[112]);
                if (loadedClass == null) {
                    return false;
                }
                // The delegate is stored before a payload is chosen, so it stays set even when
                // later steps fail.
                ReflectiveHookDelegate hookDelegate = new ReflectiveHookDelegate(loadedClass, telemetry);
                delegate = hookDelegate;

                String jarBase64;
                // On a 64-bit ARM ABI the 64-bit payload is added first and the 32-bit one second,
                // so the loop tries 64-bit first and falls back. Example: 64-bit ARM on Oreo gives
                // payloads OreoDex.arm64Dex then OreoDex.armDex, names entries 99 and 125.
                if (ApptimizeStatus.isArmCpu()) {
                    if (ApptimizeStatus.is64BitAbi()) {
                        // Lollipop is judged by the delegate rather than by SDK level; any release
                        // not matched by the chain uses DefaultDex.
                        if (hookDelegate.isLollipop())
                            jarBase64 = LollipopDex.arm64Dex();
                        else if (isMarshmallow())
                            jarBase64 = MarshmallowDex.arm64Dex();
                        else if (isNougatRange())
                            jarBase64 = NougatDex.arm64Dex();
                        else if (isOreoRange())
                            jarBase64 = OreoDex.arm64Dex();
                        else if (isPie())
                            jarBase64 = PieDex.arm64Dex();
                        else
                            jarBase64 = DefaultDex.arm64Dex();

                        // An empty payload is skipped along with its name, keeping the two lists
                        // aligned.
                        if (jarBase64.length() > 0) {
                            base64DexFiles.add(jarBase64);
                            if (hookDelegate.isLollipop())
                                base64DexFilesNames.add(stringTable[116]);
                            else if (isMarshmallow())
                                base64DexFilesNames.add(stringTable[92]);
                            else if (isNougatRange())
                                base64DexFilesNames.add(stringTable[96]);
                            else if (isOreoRange())
                                base64DexFilesNames.add(stringTable[99]);
                            else if (isPie())
                                base64DexFilesNames.add(stringTable[121]);
                            else
                                base64DexFilesNames.add(stringTable[93]);
                        }
                    }

                    // The 32-bit payload is tried on every ARM device, 64-bit or not.
                    if (hookDelegate.isLollipop())
                        jarBase64 = LollipopDex.armDex();
                    else if (isMarshmallow())
                        jarBase64 = MarshmallowDex.armDex();
                    else if (isNougatRange())
                        jarBase64 = NougatDex.armDex();
                    else if (isOreoRange())
                        jarBase64 = OreoDex.armDex();
                    else if (isPie())
                        jarBase64 = PieDex.armDex();
                    else
                        jarBase64 = DefaultDex.armDex();

                    if (jarBase64.length() > 0) {
                        base64DexFiles.add(jarBase64);
                        if (hookDelegate.isLollipop())
                            base64DexFilesNames.add(stringTable[82]);
                        else if (isMarshmallow())
                            base64DexFilesNames.add(stringTable[97]);
                        else if (isNougatRange())
                            base64DexFilesNames.add(stringTable[113]);
                        else if (isOreoRange())
                            base64DexFilesNames.add(stringTable[125]);
                        else if (isPie())
                            base64DexFilesNames.add(stringTable[123]);
                        else
                            base64DexFilesNames.add(stringTable[110]);
                    }
                } else if (ApptimizeStatus.isX86Cpu()) {
                    // Same order as ARM: 64-bit payload first when the ABI is 64-bit, then the
                    // 32-bit one.
                    if (ApptimizeStatus.is64BitAbi()) {
                        if (hookDelegate.isLollipop())
                            jarBase64 = LollipopDex.x86_64Dex();
                        else if (isMarshmallow())
                            jarBase64 = MarshmallowDex.x86_64Dex();
                        else if (isNougatRange())
                            jarBase64 = NougatDex.x86_64Dex();
                        else if (isOreoRange())
                            jarBase64 = OreoDex.x86_64Dex();
                        else if (isPie())
                            jarBase64 = PieDex.x86_64Dex();
                        else
                            jarBase64 = DefaultDex.x86_64Dex();

                        if (jarBase64.length() > 0) {
                            base64DexFiles.add(jarBase64);
                            if (hookDelegate.isLollipop())
                                base64DexFilesNames.add(stringTable[103]);
                            else if (isMarshmallow())
                                base64DexFilesNames.add(stringTable[114]);
                            else if (isNougatRange())
                                base64DexFilesNames.add(stringTable[115]);
                            else if (isOreoRange())
                                base64DexFilesNames.add(stringTable[119]);
                            else if (isPie())
                                base64DexFilesNames.add(stringTable[90]);
                            else
                                base64DexFilesNames.add(stringTable[87]);
                        }
                    }

                    if (hookDelegate.isLollipop())
                        jarBase64 = LollipopDex.x86Dex();
                    else if (isMarshmallow())
                        jarBase64 = MarshmallowDex.x86Dex();
                    else if (isNougatRange())
                        jarBase64 = NougatDex.x86Dex();
                    else if (isOreoRange())
                        jarBase64 = OreoDex.x86Dex();
                    else if (isPie())
                        jarBase64 = PieDex.x86Dex();
                    else
                        jarBase64 = DefaultDex.x86Dex();

                    if (jarBase64.length() > 0) {
                        base64DexFiles.add(jarBase64);
                        if (hookDelegate.isLollipop())
                            base64DexFilesNames.add(stringTable[89]);
                        else if (isMarshmallow())
                            base64DexFilesNames.add(stringTable[88]);
                        else if (isNougatRange())
                            base64DexFilesNames.add(stringTable[102]);
                        else if (isOreoRange())
                            base64DexFilesNames.add(stringTable[117]);
                        else if (isPie())
                            base64DexFilesNames.add(stringTable[120]);
                        else
                            base64DexFilesNames.add(stringTable[80]);
                    }
                } else {
                    // Any CPU that is neither ARM nor x86 is reported with its ABI and rejected.
                    telemetry.getReporter().reportError(stringTable[101], stringTable[108], ApptimizeStatus.getCpuAbi());
                    return false;
                }
            }

            // Reached with an empty list before Lollipop or when every chosen payload was empty.
            if (base64DexFiles.isEmpty()) {
                telemetry.getReporter().reportError(stringTable[95], stringTable[124], ApptimizeStatus.getCpuAbi());
                return false;
            }

            // One file in the app's files directory is reused for every attempt; each write
            // replaces the previous payload, and the finally below deletes it whatever the
            // outcome.
            File decodedFile = new File(context.getFilesDir().getPath(), stringTable[107]);
            try {
                for (int i = 0; i < base64DexFiles.size(); i++) {
                    // The stream is closed before the init call so the helper reads a fully
                    // written file.
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(decodedFile))) {
                        os.write(Base64Decoder.decode(base64DexFiles.get(i)));
                    }

                    // Called before each attempt, not once, so every payload try is recorded.
                    LoadTracker.beforeLoad(telemetry);

                    try {
                        Method initMethod =
                                loadedClass.getMethod(stringTable[118], String.class);
                        initMethod.invoke(null, decodedFile.getAbsolutePath());
                        // Cached so later tryInitialize calls return true without reloading.
                        invoked = true;
                        Logger.debugRemote(stringTable[79],
                                stringTable[86] + base64DexFilesNames.get(i));
                        return true;
                    } catch (InvocationTargetException e) {
                        // A failure on any payload but the last is swallowed and the next payload
                        // is tried; the last one's failure is rethrown to the outer catch and
                        // reported.
                        if (i == base64DexFiles.size() - 1) {
                            // something threw, but we've run out of files to try
                            throw e;
                        }
                    }
                }
            } catch (IOException e) {
                // Write failures are reported with the exception's class name and stack trace.
                telemetry.getReporter().reportError(stringTable[122],
                        stringTable[109] + e.getClass().getName() + stringTable[111],
                        Logger.stackTraceToString(e));
                return false;
            } catch (NoSuchMethodException e) {
                telemetry.getReporter().reportError(stringTable[98], stringTable[91],
                        Logger.stackTraceToString(e));
                return false;
            } catch (IllegalAccessException e) {
                telemetry.getReporter().reportError(stringTable[94], stringTable[81],
                        Logger.stackTraceToString(e));
                return false;
            } catch (InvocationTargetException e) {
                telemetry.getReporter().reportError(stringTable[100], stringTable[106],
                        Logger.stackTraceToString(e));
                return false;
            } finally {
                // Runs after success as well as failure, so the decoded payload never stays on
                // disk.
                decodedFile.delete();
            }
            return false;
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    /**
     * Steps must run in this order: load the payload, optionally start hooks, set up the delegate,
     * install and probe hooks, verify, then install the rest. Any failure records a message
     * through setInfo and returns false with ready left false.
     */
    public static synchronized boolean initialize(Context context, Telemetry telemetry,
            boolean developerModeEnabled, final String appKey, final String androidContainer) {
        // Clears text from an earlier attempt so getInfo only describes this one.
        infoText = null;

        if (isLollipopOrLater() && FeatureFlags.hookingDisabled) {
            setInfo(stringTable[43]);
            return false;
        }

        // Loads the classes before any hook is placed; failures are ignored.
        preloadClasses();

        // If startHooks already ran, this returns that attempt's cached result.
        if (!tryInitialize(context, telemetry, false)) {
            setInfo(stringTable[41]);
            return false;
        }
        // startHooks calls tryInitialize again, which returns the cached result without reloading.
        if (appKey != null) {
            startHooks(telemetry, context, appKey, androidContainer);
        }
        if (delegate != null && delegate.isAvailable()) {
            // Set before the delegate setup so isDelegateReady is already true while hooks are
            // probed.
            initStarted = true;
            try {
                if (!delegate.initialize(context, developerModeEnabled)) {
                    setInfo(stringTable[46]);
                    return false;
                }
                if (!installHooks()) {
                    setInfo(stringTable[45]);
                    return false;
                }

                if (!delegate.verify()) {
                    setInfo(stringTable[44]);
                    return false;
                }

                HookInstaller.installAll();
            } finally {
                // Releases the delegate on every path through the block, including each early
                // false return.
                delegate.release();
            }
        } else {
            setInfo(stringTable[42]);
            return false;
        }
        ready = true;
        return true;
    }

    /**
     * Sends each line of the file to the remote log with a running index, pausing 1 ms per line,
     * and deletes the file only after it was read to the end. Any exception, including an
     * interrupted sleep, is logged and the file is kept.
     */
    public static void replayLogFile(String fileName) {
        if (FeatureFlags.logReplayEnabled) {
            try {
                File logFile = new File(fileName);
                if (logFile.exists()) {
                    Logger.debugRemote(stringTable[138], stringTable[141]);
                    try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                        String thisLine;
                        int lineCount = 0;
                        while ((thisLine = reader.readLine()) != null) {
                            Logger.debugRemote(stringTable[139],
                                    stringTable[137] + (lineCount++) + "" + thisLine);
                            TimeUnit.MILLISECONDS.sleep(1);
                        }
                    }
                    logFile.delete();
                }
            } catch (Exception ex) {
                Logger.debugRemote(stringTable[142],
                        stringTable[140] + Log.getStackTraceString(ex));
            }
        }
    }

    /**
     * All loads share one try, so the first class that fails to load skips every name after it.
     */
    private static void preloadClasses() {
        try {
            Class.forName(stringTable[32]);
            Class.forName(stringTable[11]);
            Class.forName(stringTable[28]);
            Class.forName(stringTable[31]);
            Class.forName(stringTable[16]);
            Class.forName(stringTable[15]);
            Class.forName(stringTable[21]);
            Class.forName(stringTable[18]);
            Class.forName(stringTable[25]);
            Class.forName(stringTable[13]);
            Class.forName(stringTable[35]);
            Class.forName(stringTable[17]);
            Class.forName(stringTable[19]);
            Class.forName(stringTable[14]);
            Class.forName(stringTable[33]);
            Class.forName(stringTable[26]);
            Class.forName(stringTable[23]);
            Class.forName(stringTable[36]);
            Class.forName(stringTable[10]);
            Class.forName(stringTable[27]);
            Class.forName(stringTable[24]);
            Class.forName(stringTable[20]);
            Class.forName(stringTable[9]);
            Class.forName(stringTable[30]);
            Class.forName(stringTable[8]);
            Class.forName(stringTable[34]);
            Class.forName(stringTable[12]);
            Class.forName(stringTable[22]);
            Class.forName(stringTable[29]);
        } catch (Exception e) {
            // ignore - try to keep going
        }
    }

    /**
     * Clears the hooks-installed flag when hooking is not possible, running the GC first on
     * Lollipop and later.
     */
    static void checkGc() {
        // Throwing here routes the not-hookable case into the catch block, where the flag is
        // cleared.
        try {
            if (!canHook()) {
                throw new Exception();
            }
        } catch (Exception e) {
            if (isLollipopOrLater()) {
                Runtime.getRuntime().gc();
            }
            hooksInstalled = false;
        }
    }

    /**
     * Probes hooking in two stages: a probe method whose call should be counted by
     * dispatchInvocation, then a calendar method chosen by release. Returns the conjunction of
     * three flags, none of which this method sets to true; a missing method or an AssertionError
     * gives false.
     */
    private static boolean installHooks() {
        try {
            // hook a probe method, then call it to see whether the hook fires
            registerListener(HookProbe.class.getDeclaredMethod(
                    "", String.class), new ProbeListener(), 1, false);

            // An unchanged count after the direct call means it did not pass through
            // dispatchInvocation, so the probe is called again reflectively and the result only
            // logged.
            int listenerCountCheck = DebugChecks.invocationCount.get();
            HookProbe.probe(stringTable[65]);

            if (listenerCountCheck == DebugChecks.invocationCount.get()) {
                // the direct call was not counted, so call the probe reflectively as well
                try {
                    Method hookCheck = HookProbe.class.getDeclaredMethod(
                            "",
                            String.class);
                    hookCheck.setAccessible(true);
                    hookCheck.invoke(null, stringTable[70]);
                    Logger.debugRemote(stringTable[68],
                            stringTable[71]);
                } catch (Exception e) {
                    Logger.debugRemoteWithThrowable(stringTable[67],
                            stringTable[63], e);
                }
            }

            // On 5.x and Marshmallow a warm-up listener sees one calendar call, is removed, and
            // the call is made again without it. On Marshmallow and below removal keeps the method
            // hooked, so the second call still runs through the hook.
            if (isAndroid5x() || isMarshmallow()) {
                Method warmupMethod = GregorianCalendar.class.getDeclaredMethod(
                        stringTable[64]);
                HookListener listener = registerListener(warmupMethod, new CalendarWarmupListener(), 0,
                        false);
                new GregorianCalendar().setGregorianChange(new Date());
                removeListener(warmupMethod, listener);

                new GregorianCalendar().setGregorianChange(new Date());
            } else {
                // On other releases one calendar method taking two ints is hooked and a second
                // no-arg method is called twice reflectively; both methods get their previous
                // accessibility back afterwards.
                Method hookedMethod = GregorianCalendar.class.getDeclaredMethod(
                        stringTable[69], int.class, int.class);
                Method triggerMethod = GregorianCalendar.class.getDeclaredMethod(
                        stringTable[66]);
                if (hookedMethod != null && triggerMethod != null) {
                    registerListener(hookedMethod, new CalendarListener(), 0, false);
                    try {
                        boolean triggerAccessible = triggerMethod.isAccessible();
                        boolean hookedAccessible = hookedMethod.isAccessible();
                        triggerMethod.setAccessible(true);
                        hookedMethod.setAccessible(true);
                        // invoke the calendar so the freshly hooked method runs once hooking is in place
                        triggerMethod.invoke(new GregorianCalendar());
                        triggerMethod.invoke(new GregorianCalendar());
                        triggerMethod.setAccessible(triggerAccessible);
                        hookedMethod.setAccessible(hookedAccessible);
                    } catch (Exception ignored) {
                        // Any failure during the reflective calls marks hooks as not installed,
                        // which makes the final result false.
                        hooksInstalled = false;
                    }
                }
            }

            return hooksInstalled && verified && reflectionOk;
        } catch (AssertionError | NoSuchMethodException e) {
            Logger.debugRemoteWithThrowable(stringTable[61],
                    stringTable[62], e);
            return false;
        }
    }

    /**
     * Runs at most once. Returns early when the class named by entry 72 is found, or when loading
     * fails, leaving libLoaded false.
     */
    public static synchronized void startHooks(final Telemetry telemetry, final Context context,
            final String appKey, final String androidContainer) {
        if (patched) {
            return;
        }

        patched = true;

        try {
            // Class.forName throws rather than returning null, so finding the class always leads
            // to the early return.
            if (Class.forName(stringTable[72]) != null) {
                Logger.debugRemote(stringTable[76],
                        stringTable[75]);
                return;
            }
        } catch (ClassNotFoundException ignored) {
            // continue
        }

        // Passes skipDisk true, skipping the rollout restriction and device checks that initialize
        // applies.
        if (!tryInitialize(context, telemetry, true)) {
            Logger.debugRemote(stringTable[74],
                    stringTable[73]);
            return;
        }

        libLoaded = invokeBooleanCheck(telemetry, appKey, androidContainer);
    }

    /**
     * Calls a static method on the loaded class with the app key and container and returns its
     * boolean. Lookup, access and invocation failures are each reported separately and give false.
     */
    private static boolean invokeBooleanCheck(Telemetry telemetry, final String appKey,
            final String androidContainer) {
        try {
            Method launch = loadedClass.getMethod(stringTable[134], String.class,
                    String.class);
            boolean result = (Boolean) launch.invoke(null, appKey, androidContainer);
            Logger.debugRemote(stringTable[136],
                    stringTable[129] + result + stringTable[127] + appKey + stringTable[132] +
                            androidContainer);
            return result;
        } catch (NoSuchMethodException e) {
            telemetry.getReporter().reportError(stringTable[126], stringTable[128],
                    Logger.stackTraceToString(e));
        } catch (IllegalAccessException e) {
            telemetry.getReporter().reportError(stringTable[133], stringTable[131],
                    Logger.stackTraceToString(e));
        } catch (InvocationTargetException e) {
            telemetry.getReporter().reportError(stringTable[130], stringTable[135],
                    Logger.stackTraceToString(e));
        }
        return false;
    }

    /**
     * Uses level -1 and does nothing unless level invocation is enabled.
     */
    public static void dispatchInit() {
        if (FeatureFlags.levelInvocationEnabled) {
            invokeWithLevel(-1);
        }
    }

    /**
     * Queues a task, logs the caller's stack trace, then calls a static int-taking method on the
     * loaded class. Every exception, including a null loaded class, is caught and logged.
     */
    public static void invokeWithLevel(int level) {
        if (FeatureFlags.levelInvocationEnabled) {
            TaskQueue.post(new DebugLevelTask());
            Logger.errorTagged(stringTable[1],
                    stringTable[4] + Log.getStackTraceString(new Throwable()));

            try {
                Method levelMethod = loadedClass.getMethod(
                        stringTable[2], int.class);
                levelMethod.invoke(null, level);
            } catch (Exception e) {
                Logger.errorTagged(stringTable[0],
                        stringTable[3] + e);
            }
        }
    }

    /**
     * Only the first listener for a method asks the delegate to hook it, and only if no
     * interceptor already did; requestedParamCount and onlyOnce matter only then. The list is
     * created even when delegate is null. A listener added twice is stored twice and called twice.
     */
    static synchronized HookListener registerListener(Method method, HookListener listener,
            int requestedParamCount, boolean onlyOnce) {
        if (!listeners.containsKey(method)) {
            if (delegate != null && !interceptors.containsKey(method)) {
                delegate.hook(method, requestedParamCount, onlyOnce);
            }
            listeners.put(method, new CopyOnWriteArrayList<HookListener>());
        }
        listeners.get(method).add(listener);

        return listener;
    }

    /**
     * Silently does nothing when canHook is false.
     */
    public static synchronized void addListener(Method method, HookListener listener) {
        if (!canHook()) {
            return;
        }
        registerListener(method, listener, 0, false);
    }

    /**
     * Removes one occurrence of the listener; a method with no list is ignored.
     */
    static synchronized void removeListener(Method method, HookListener listener) {
        CopyOnWriteArrayList<HookListener> list = listeners.get(method);

        // do nothing if method isn't hooked
        if (list == null) {
            return;
        }

        list.remove(listener);

        // unhook once the last listener is gone, except on Marshmallow and below
        if (list.size() == 0) {
            // On Marshmallow and below the empty list is kept, so the method stays hooked and a
            // later registerListener will not ask the delegate to hook it again.
            if (!isMarshmallowOrBelow()) {
                listeners.remove(method);
                if (delegate != null && !interceptors.containsKey(method)) {
                    delegate.unhook(method);
                }
            }
        }
    }

    public static synchronized void removeListenerChecked(Method method, HookListener listener) {
        if (!canHook()) {
            return;
        }
        removeListener(method, listener);
    }

    /**
     * Hooks a method and requests that all its parameters (at most 7) be passed to the listeners.
     */
    public static synchronized void addParamListener(Method method, HookListener listener) {
        if (!canHook()) {
            return;
        }
        Class<?>[] params = method.getParameterTypes();
        // Example: a method with 8 parameters throws here; one with 7 is hooked with all 7
        // requested.
        if (params.length > 7) {
            throw new IllegalArgumentException(stringTable[49]);
        }
        registerListener(method, listener, params.length, false);
    }

    /**
     * Convenience method for adding a listener if the method is not already hooked.
     */
    public static synchronized void addListenerIfAbsent(Method method, HookListener listener) {
        // The check and addListener run under the same reentrant class lock, so no other thread
        // can register for the method in between.
        if (!listeners.containsKey(method)) {
            addListener(method, listener);
        }
    }

    /**
     * Hooks a method using {@link #addParamListener(Method, HookListener)} only if the method is
     * not already hooked.
     */
    public static synchronized void addOnceListener(Method method, HookListener listener) {
        if (!listeners.containsKey(method)) {
            addParamListener(method, listener);
        }
    }

    /**
     * Returns true once the method is found, even if addParamListener did nothing because canHook
     * was false; an IllegalArgumentException for too many parameters propagates.
     */
    public static boolean registerMethodListener(HookListener listener, Class<?> c, String name,
            Class<?>... params) {
        try {
            Method method = MethodLookup.find(c, name, params);
            addParamListener(method, listener);
        } catch (NoSuchMethodException e) {
            return false;
        }
        return true;
    }

    /**
     * Walks the class and then each superclass until getSuperclass returns null, adding the
     * listener to every declared method with the given name that has no listeners yet.
     */
    public static void registerClassListener(Class<?> c, String name, HookListener listener) {
        if (c == null) {
            return;
        }
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                addListenerIfAbsent(m, listener);
            }
        }
        registerClassListener(c.getSuperclass(), name, listener);
    }

    /**
     * Asks the delegate to hook only when the method is in neither map; a second interceptor for
     * the same method replaces the first.
     */
    static synchronized void setInterceptor(Method method, HookInterceptor interceptor) {
        if (delegate != null && !interceptors.containsKey(
                method) && !listeners.containsKey(method)) {
            delegate.hook(method, 0, false);
        }
        interceptors.put(method, interceptor);
    }

    /**
     * Entry point for every hooked call: counts it, honors the View bypass, then runs the
     * listeners through SafeCall with the guard held.
     */
    public static Object dispatchInvocation(final Object thisObject, final Method method, Object originalResult, Object... args) {
        invocationCount.incrementAndGet(); // counts every hooked call

        if (bypass && thisObject instanceof View) {
            return originalResult;
        }

        try {
            // Entered inside the try so the finally always pairs it with exit.
            recursionGuard.enter();

            return SafeCall.run(stringTable[37], originalResult,
                    new HookInvocation(method, thisObject, args, originalResult), false);
        } finally {
            recursionGuard.exit();
        }
    }

    /**
     * Reads both maps under the class lock, then runs the interceptor or listeners without it. An
     * interceptor's return value replaces the result; listeners only observe, and the original
     * result is returned.
     */
    static Object invokeHook(Object thisObject, Method method, Object originalResult,
            Object[] args) {

        // The tracer is checked again before exit, so enter and exit are paired only while it
        // stays non-null.
        if (HookTracing.tracer != null) {
            HookTracing.tracer.enter(method, args.length);
        }

        try {
            HookInterceptor interceptor;
            CopyOnWriteArrayList<HookListener> list;
            synchronized (DebugChecks.class) {
                interceptor = interceptors.get(method);
                list = listeners.get(method);
            }

            if (interceptor != null) {
                return interceptor.intercept(method, thisObject, originalResult);
            } else if (list != null) {
                for (HookListener listener : list) {
                    listener.onInvoke(method, thisObject, args, originalResult);
                }
            }

            return originalResult;
        } finally {
            if (HookTracing.tracer != null) {
                HookTracing.tracer.exit();
            }
        }
    }

    static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns true (and reports it) when the device must not be hooked.
     */
    static boolean checkDeviceSupport(Telemetry telemetry) {
        // Reports and blocks releases above Q before any other check.
        if (isAboveQ()) {
            return reportSupport(telemetry, true, stringTable[52]);
        }

        boolean ignoreDevice;
        String remoteMessage;
        // On M and later an int static field of Build.VERSION, read by name, blocks the device
        // when nonzero; a missing or unreadable field also blocks it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                int facSetting = Build.VERSION.class.getField(stringTable[54]).getInt(
                        null);
                if (facSetting != 0) {
                    return reportSupport(telemetry, true, stringTable[60]);
                }
            } catch (Exception ignored) {
                return reportSupport(telemetry, true, stringTable[53]);
            }
        }

        // A known device is blocked unless the rollout is active; reportSupport returns its flag,
        // so an allowed known device returns false and is logged.
        if (isKnownDevice()) {
            ignoreDevice = !RolloutManager.isActive();
            remoteMessage = stringTable[56];
            ignoreDevice = reportSupport(telemetry, ignoreDevice, remoteMessage);
            if (!ignoreDevice) {
                Logger.debugRemote(stringTable[55],
                        stringTable[50]);
            }
            return ignoreDevice;
        }

        // Lower-cased so the prefix tests ignore case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.startsWith(stringTable[57])) {
            return reportSupport(telemetry, true, stringTable[58]);
        }

        // These two prefixes block only on Nougat; other releases fall through to false.
        if (isNougatRange() &&
                (manufacturer.startsWith(stringTable[59]) ||
                        manufacturer.startsWith(stringTable[51]))) {
            return reportSupport(telemetry, true, stringTable[58]);
        }
        return false;
    }

    /**
     * Returns doTelemetry unchanged so callers can return the call directly; it logs and reports
     * only when that flag is true.
     */
    private static boolean reportSupport(Telemetry telemetry, boolean doTelemetry,
            String remoteMessage) {
        if (doTelemetry) {
            Logger.debugRemote(stringTable[77],
                    stringTable[78] + remoteMessage);
            telemetry.getReporter().report(EventType.UNSUPPORTED_DEVICE, new ErrorCodeMap(remoteMessage));
        }
        return doTelemetry;
    }

    /**
     * True only when the lower-cased manufacturer exactly equals one of two entries and the
     * lower-cased model is found in the known-model text.
     */
    public static boolean isKnownDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (manufacturer.equals(stringTable[39]) ||
                manufacturer.equals(stringTable[38])) {
            String model = Build.MODEL.toLowerCase();
            String knownModels = stringTable[40];
            return knownModels.indexOf("" + model + "") >= 0;
        }
        return false;
    }

    static boolean isAndroid5x() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    static boolean isMarshmallowOrBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
    }

    static boolean isNougatRange() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    static boolean isOreoRange() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.O || Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    public static boolean isPie() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Strictly greater, so Q itself passes; for example API 30 returns true.
     */
    static boolean isAboveQ() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * Writes the decoded payload as a single jar entry in the cache directory, once per suffix,
     * creates a class loader named by entry 152 over it and loads one class. Any listed failure
     * returns null, and the thread policy is restored on every path.
     */
    private static Class<?> loadJarClass(Context context, String encodedJar, String suffix) {
        StrictMode.ThreadPolicy originalPolicy = StrictMode.getThreadPolicy();
        // The permissive policy applies only on O and later; earlier releases keep the caller's
        // policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StrictMode.setThreadPolicy(StrictModePolicies.permissive());
        }
        try {
            byte[] data = Base64Decoder.decode(encodedJar);
            File jarFile = new File(context.getCacheDir(), stringTable[154] + suffix + stringTable[151]);
            // An existing jar is reused as is, so a different payload for the same suffix is not
            // rewritten.
            if (!jarFile.exists()) {
                // The jar is written to a temporary file and then renamed, so the final path never
                // holds a half-written jar.
                File tempFile = File.createTempFile(stringTable[156],
                        stringTable[157], context.getCacheDir());
                try (JarOutputStream os = new JarOutputStream(new FileOutputStream(tempFile))) {
                    os.putNextEntry(new JarEntry(stringTable[153]));
                    os.write(data);
                    os.closeEntry();
                }
                tempFile.renameTo(jarFile);
            }
            String classLoaderPackageClassName = stringTable[152];
            String filePath = jarFile.getPath();
            String cacheDir = context.getCacheDir().getAbsolutePath();
            // The loader gets the jar path, the cache directory, a null third argument and this
            // class's loader as parent.
            Object classLoader = Class.forName(classLoaderPackageClassName).getConstructor(
                    String.class, String.class, String.class, ClassLoader.class
            ).newInstance(
                    filePath, cacheDir, null, DebugChecks.class.getClassLoader()
            );
            return (Class<?>) classLoader.getClass().getMethod(stringTable[158],
                    String.class).invoke(classLoader, stringTable[155]);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        } catch (InstantiationException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            StrictMode.setThreadPolicy(originalPolicy);
        }
    }

    static String getLabel() {
        return stringTable[7];
    }

    /**
     * Toggled by suspendHooks and resumeHooks; while true, canHook follows sdkEnabled instead of
     * active.
     */
    private static boolean hooksSuspended = false;
    /**
     * Holds the boolean returned by invokeBooleanCheck in startHooks; false until then.
     */
    private static boolean libLoaded = false;

    // Decodes an entry of the XOR-obfuscated string table.
    private static String decode(String s) {
        // XORs each character with a key picked by its index modulo 5, so the key pattern repeats
        // every five characters; for example index 6 uses the same key as index 1. XOR undoes
        // itself, so applying decode twice gives back the input.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    // Obfuscated string table, decoded at class load
    private static final String[] stringTable = new String[160];
    static {
        // Slots are filled strictly in call order, 160 calls for 160 slots, so an entry's index is
        // its position in this list; adding a call without growing the array overflows the index.
        int index = 0;
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
        stringTable[index++] = decode("");
    }
}
