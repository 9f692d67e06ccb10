/*
 * Carries an app's icon, name, package name and last update time as public fields filled by the
 * constructor.
 */
package edu.zenveza.learningmachineandroidapp.Bean;

import android.graphics.drawable.Drawable;

/**
 * 手机根目录下的应用程序信息类
 */
public class AppInfo {
    //应用旁边的正方形小图标
    public Drawable icon;

    //安装包名称
    public String packageName;

    //应用名称
    public String appName;

    public long lastUpdateTime;

    /**
     * Takes appName before packageName; both are Strings, so swapped arguments still compile.
     */
    public AppInfo(Drawable icon, String appName, String packageName,long lastUpdateTime) {
        this.icon = icon;
        this.appName = appName;
        this.packageName = packageName;
        this.lastUpdateTime = lastUpdateTime;
    }
}
