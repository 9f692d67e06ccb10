/*
 * Prepares the app process and keeps process-wide state in static fields: the App instance, the
 * parsed JSON configuration and the resumed Activity. onCreate sets the instance first,
 * initializes SDKs, settings and logging, and registers lifecycle callbacks that track the resumed
 * Activity. It then hands configuration loading to a shared executor, starts services and installs
 * an article launcher. When the network client reports an expired login, relaunchLoginIfActive
 * posts relaunchLogin to the UI thread of the tracked Activity, which clears user data, resets the
 * subject and restarts MainActivity in a fresh task.
 */
package edu.zenveza.learningmachineandroidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ralvirix.common.CommonData.Discipline;
import com.ralvirix.common.bean.ComAppInfo;
import com.ralvirix.common.bean.Configuration;
import com.fm.openinstall.OpenInstall;
import com.google.gson.Gson;

import androidx.appcompat.app.AppCompatDelegate;

import edu.zenveza.learningmachineandroidapp.activity.AppLifecycleListener;
import app.upload.ActivityTracker;

import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy2;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;

import lib.base.common.user.AppInfo;
import app.provider.BaseUserProvider;
import lib.base.common.data.FileUtils;
import lib.base.common.util.AppConfig;
import lib.base.common.util.PageTracker;
import lib.base.service.api.ApplicationHost;
import lib.base.net.http.ApiClient;
import lib.base.service.core.CoreInitializer;
import lib.base.service.core.ServiceInitializer;

import base.app.util.ExecutorHolder;
import app.permission.PermissionManager;
import app.core.permission.setup.SetupManager;
import app.core.upload.ArticleLauncher;
import app.core.upload.DisciplineSettings;
import app.upload.ServerConfig;
import app.core.upload.log.LogFileNamer;
import app.core.upload.log.LogFormatter;
import app.core.upload.log.LogHandler;

import java.io.File;

public class App extends Application implements ApplicationHost {
    /**
     * Set at the start of onCreate; loadConfiguration and getConfiguration read files through it,
     * so it must be assigned before either runs.
     */
    public static App app;
    /**
     * Filled by loadConfiguration or, if still null when first requested, by getConfiguration;
     * both paths also copy its role into BaseUserProvider.
     */
    public static Configuration configuration;
    /**
     * volatile so a write from the lifecycle callbacks is visible to reads on other threads; null
     * while no tracked Activity is resumed.
     */
    public static volatile Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static Activity setCurrentActivity(Activity activity) {
        App.currentActivity = activity;
        return activity;
    }

    public AlertDialog alertDialog = null;

    private void loadConfiguration() {
        // Parses app_configuration.json into the shared Configuration and copies its role to
        // BaseUserProvider.
        configuration = new Gson().fromJson(FileUtils.readString(app, "app_configuration.json"), Configuration.class);
        BaseUserProvider.role = configuration.role;
        try {
            // Looks up an optional class by name and calls its static init(Context); if the class
            // or method is missing, the exception is logged and loading continues with
            // DisciplineSettings.
            Class<?> klass = Class.forName("edu.zenveza.learningmachineandroidapp.PythonModel.PythonModelUtil");
            klass.getMethod("init", Context.class).invoke(null, this);
        } catch (Exception e) {
            Log.w("StudyApp", "swallowed Exception", e);
        }
        DisciplineSettings.init(this);

    }

    public static App getApp() {
        return app;
    }

    public static Configuration getConfiguration() {
        // Serves callers that run before the executor finishes loadConfiguration; it repeats only
        // the parse and role copy, not the reflective or discipline setup.
        if (configuration == null) {
            configuration = new Gson().fromJson(FileUtils.readString(app, "app_configuration.json"), Configuration.class);
            BaseUserProvider.role = configuration.role;
        }
        return configuration;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because later startup steps and the configuration loaders
        // read App.app.
        app = this;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // OpenInstall初始化
        OpenInstall.preInit(this);
        CoreInitializer.init(this);
        // Registered early so a login expiry reported by any later request is routed to
        // relaunchLoginIfActive.
        ApiClient.setOnLoginExpiredListener(this::relaunchLoginIfActive);
        AppConfig.init();
        SetupManager.getInstance().init(this);
        initLogger();

        registerActivityLifecycleCallbacks(new AppLifecycleListener());
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // 记录当前处于前台的Activity
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (App.getCurrentActivity() == activity) {
                    App.setCurrentActivity(null);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (App.getCurrentActivity() == activity) {
                    App.setCurrentActivity(null);
                }
                PageTracker.onPagePause(activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                App.setCurrentActivity(activity);
                PageTracker.onPageResume(activity.getClass().getName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });

        // Configuration loads asynchronously, so code that needs it during startup must use
        // getConfiguration rather than the field.
        ExecutorHolder.getExecutor().execute(this::loadConfiguration);

        ServiceInitializer.init(this);
        ServiceInitializer.start(this);
        initServerType();

        try {
            // An optional module is entered by class name. Catching Throwable also absorbs linkage
            // errors, and only a warning is logged when the module is absent.
            Class<?> klass = Class.forName("g.a.i.d");
            klass.getMethod("init", Context.class).invoke(null, this);
        } catch (Throwable t) {
            Log.w("App", "VipInitializer 未接入（可裁剪模块）: " + t);
        }

        PermissionManager.loadFromPrefs(this);
        // The handler resolves the article Activity by name at call time. params go into the
        // "words" extra only when non-null, and a missing class is logged with no screen opened.
        ArticleLauncher.setHandler(((context, params) -> {
            try {
                Intent intent = new Intent(context, Class.forName("edu.zenveza.learningmachineandroidapp.activity.ArticleActivity"));
                if (params != null) {
                    intent.putExtra("words", params);
                }
                context.startActivity(intent);
            } catch (
                    ClassNotFoundException e) {
                Log.w("StudyApp", "swallowed ClassNotFoundException", e);
            }
        }));
        try {
            // Copies this package's version name and code into ComAppInfo; a lookup failure leaves
            // them unset.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ComAppInfo.versionName = info.versionName;
            ComAppInfo.versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("StudyApp", "exception", e);
        }
    }

    public final void initDiscipline(Context context) {
        // Fixes the subject to math, saves the version loaded by DisciplineSettings, then saves
        // the settings stored for the current period under that subject.
        Discipline.setSubject("math");
        Discipline.saveVersion(context, DisciplineSettings.load(context));
        DisciplineSettings.save(Discipline.getSubject(), DisciplineSettings.loadFor(context, Discipline.getPeriod()));
    }


    public final void initServerType() {
        // Server type 0 is passed both to initServerType and to pinDefaultOnce; the log line
        // reports fixed values.
        int defaultServerType = 0;
        ServerConfig.initServerType(this, defaultServerType);
        ServerConfig.pinDefaultOnce(this, defaultServerType);
        Log.i("StudyApp", "default server type=" + defaultServerType + " (versionCode=" + 230 + ", even=" + true + ")");
    }

    public final void initLogger() {
        LogConfiguration config = new LogConfiguration.Builder()
                .logLevel(Integer.MAX_VALUE)
                .tag("STUDY_TABLET")
                .enableThreadInfo()
                .enableStackTrace(2)
                .enableBorder()
                .addInterceptor(new LogHandler())
                .build();

        // 日志文件写在data目录下的log文件夹
        String path = String.format("%s/log/", getDataDir().getAbsolutePath());
        // mkdir creates only the final log folder and relies on the data directory already
        // existing.
        File file = new File(path);
        if (!file.exists()) file.mkdir();

        // Logs go to Logcat and to files named by LogFileNamer and formatted by LogFormatter. A
        // file is backed up once it reaches 3 * 1024 * 1024 = 3,145,728 bytes, and files not
        // modified for 7 days (604,800,000 ms) are deleted.
        XLog.init(config,
                new AndroidPrinter(true),
                new FilePrinter.Builder(path)
                        .fileNameGenerator(new LogFileNamer())
                        .backupStrategy(new FileSizeBackupStrategy2(3 * 1024 * 1024L, 3 * 1024 * 1024))
                        .cleanStrategy(new FileLastModifiedCleanStrategy(7 * 24 * 3600 * 1000L))
                        .flattener(new LogFormatter())
                        .build()
        );
    }

    public final void relaunchLoginIfActive() {
        Activity currentActivity = App.getCurrentActivity();
        // Does nothing when no Activity is tracked or it is finishing. The upgrade flag is read
        // before posting, so relaunchLogin gets its value as of the expiry.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            boolean upgraded = ApiClient.isSystemUpgraded();
            currentActivity.runOnUiThread(() -> relaunchLogin(upgraded, currentActivity));
        }
    }

    private void relaunchLogin(boolean versionUpdate, Activity activity) {
        if (versionUpdate) {
            Toast.makeText(activity, "系统已升级，请重新登录", Toast.LENGTH_LONG).show();
        }
        // User data is cleared and the subject reset before MainActivity starts; NEW_TASK plus
        // CLEAR_TASK drops the existing back stack, and the new screen receives the login extra.
        AppInfo.clear(activity);
        initDiscipline(activity);
        Intent intentg = new Intent(activity, MainActivity.class);
        intentg.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentg.putExtra("login", "login");
        activity.startActivity(intentg);
    }

    public AlertDialog getAlertDialog() {
        return alertDialog;
    }

    public void setAlertDialog(AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }
}
