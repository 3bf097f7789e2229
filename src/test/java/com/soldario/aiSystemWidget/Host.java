package com.soldario.aiSystemWidget;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartPointCollection;
import com.soldario.aiSystemWidget.Service.AiSystemService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's and the host's part for a start or a test under Robolectric: what Android and the
 * phone would hand the app. It is not part of the app.
 */
public final class Host {
    public static final String DEVICE_ID = "356938035643809";
    /** A package the device lists as running beside this app. */
    public static final String OTHER_PACKAGE = "com.android.phone";

    /** The activities and the service of the last start, still running their threads. */
    private static final List<Activity> s_activities = new ArrayList<Activity>();
    private static ServiceController<AiSystemService> s_service;

    private Host() {
    }

    /**
     * Hands the app its device: a device id, a connected network with an empty Wi-Fi scan, a
     * battery level, the running processes with their icons, the service served to bindService, and what LocalActivityManager needs.
     *
     * @return the application
     */
    public static CoreApplication prepare() {
        endLastStart();
        CoreApplication app = (CoreApplication) RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new ActivityTracker());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);

        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
        // the last Wi-Fi scan found no networks
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<ScanResult>());

        // this app runs in this process; another installed package runs as process 1
        int myPid = (int) ProcessHandle.current().pid();
        ShadowProcess.setPid(myPid);
        PackageInfo other = new PackageInfo();
        other.packageName = OTHER_PACKAGE;
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = OTHER_PACKAGE;
        other.applicationInfo.name = "Phone";
        shadowOf(app.getPackageManager()).installPackage(other);
        for (String name : new String[] { app.getPackageName(), OTHER_PACKAGE }) {
            shadowOf(app.getPackageManager()).setApplicationIcon(name, app.getResources().getDrawable(R.drawable.app_icon));
        }
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), myPid, new String[] { app.getPackageName() }));
        processes.add(new ActivityManager.RunningAppProcessInfo(OTHER_PACKAGE, 1, new String[] { OTHER_PACKAGE }));
        ShadowActivityManager activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.setProcesses(processes);

        // the service, created as Android would on the first bind
        ServiceController<AiSystemService> service = Robolectric.buildService(AiSystemService.class).create();
        s_service = service;
        Intent bind = new Intent(app, AiSystemService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AiSystemService.class), service.get().onBind(bind));
        sendBatteryLevel(service.get(), 80);

        enableLocalActivities(app);
        return app;
    }

    /**
     * Destroys what the last start left running, as Android would when its process ends, so that
     * its threads post nothing into this one.
     */
    private static void endLastStart() {
        for (int i = s_activities.size() - 1; i >= 0; i--) {
            Activity activity = s_activities.get(i);
            try {
                if (!activity.isDestroyed()) {
                    ReflectionHelpers.callInstanceMethod(activity, "performDestroy");
                }
            } catch (RuntimeException e) {
                // it belonged to an application that is gone
            }
        }
        s_activities.clear();
        if (s_service != null) {
            try {
                s_service.destroy();
            } catch (RuntimeException e) {
                // it belonged to an application that is gone
            }
            s_service = null;
        }
    }

    /** Keeps the activities of this start until they are destroyed. */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {
            s_activities.add(activity);
        }

        public void onActivityDestroyed(Activity activity) {
            s_activities.remove(activity);
        }

        public void onActivityStarted(Activity activity) {
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }
    }

    /**
     * Delivers a battery-changed broadcast to the receivers the service registered. Android hands a
     * receiver the context that registered it, the service; this host would hand its base context.
     */
    public static void sendBatteryLevel(AiSystemService service, int level) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_BATTERY_CHANGED)) {
                receiver.getBroadcastReceiver().onReceive(service, battery);
            }
        }
    }

    /**
     * LocalActivityManager starts activities through ActivityThread, which on this host lacks the
     * system context and the package manager's SDK sandbox answer.
     */
    private static void enableLocalActivities(CoreApplication app) {
        Object thread = ActivityThread.currentActivityThread();
        ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
        Object packageManager = app.getBaseContext().getPackageManager();
        final Object pm = ReflectionHelpers.getField(packageManager, "mPM");
        Object wrapped = Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[] { IPackageManager.class },
                (proxy, method, args) -> method.getName().equals("getSdkSandboxPackageName")
                        ? "com.android.sdksandbox" : method.invoke(pm, args));
        ReflectionHelpers.setField(packageManager, "mPM", wrapped);
    }

    /**
     * Lets the given time pass, for the clock and for worker threads, while the main looper
     * handles what they post.
     */
    public static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the texts of the visible text views under a view.
     */
    public static List<String> texts(View view) {
        List<String> result = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            result.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(texts(group.getChildAt(i)));
            }
        }
        return result;
    }

    /**
     * Reads a chart series' points as {x, y} pairs, in order; the chart library keeps its list of
     * points to itself.
     */
    public static double[][] points(ChartPointCollection points) {
        List<ChartPoint> list = ReflectionHelpers.getField(points, "m_points");
        double[][] result = new double[list.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = new double[] { list.get(i).getX(), list.get(i).getY(0) };
        }
        return result;
    }

    /**
     * Lays a window's view out at a phone's screen size and saves it as a PNG.
     */
    public static void screenshot(View root, File file) throws IOException {
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
