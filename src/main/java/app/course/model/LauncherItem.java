/*
 * One launchable app entry: icon, title, package name and apk update time, all supplied through
 * the only constructor.
 */
package app.course.model;

import android.graphics.drawable.Drawable;

public class LauncherItem {
    public Drawable icon;
    public String title;
    /**
     * 应用的包名
     */
    public String packageName;
    /**
     * 应用 apk 包更新时间
     */
    public long updateTime;

    public LauncherItem(Drawable icon, String title, String packageName, long updateTime) {
        this.icon = icon;
        this.title = title;
        this.packageName = packageName;
        this.updateTime = updateTime;
    }
}
