/*
 * Shows the installed version name and fills two text views when asked: compareVersion compares a
 * given version string with ComAppInfo.versionName through compare and number, and makeShowContent
 * sets the body text. Both need the views that onCreateView binds.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralvirix.common.bean.ComAppInfo;

import edu.zenveza.learningmachineandroidapp.R;

/** 关于页：应用名称、版本，以及 MineActivity 转来的版本比较（300）与说明内容（301）。 */
public class AboutUsFragment extends Fragment {
    public Handler handler;
    public TextView versionText, versionStateText, contentText;

    public static AboutUsFragment newInstance(Handler handler) {
        AboutUsFragment fragment = new AboutUsFragment();
        fragment.handler = handler;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
        versionText = rootView.findViewById(R.id.tv_about_version);
        versionStateText = rootView.findViewById(R.id.tv_about_version_state);
        contentText = rootView.findViewById(R.id.tv_about_content);
        versionText.setText("版本 " + ComAppInfo.versionName);
        return rootView;
    }

    /** 与服务器上的最新版本号比较，如 "2.3.0" 与 "2.4.0"。 */
    public void compareVersion(String latestVersion) {
        // The view is null until onCreateView runs, so a result that arrives earlier is dropped.
        if (versionStateText == null) {
            return;
        }
        // A null latest version, or one equal to or lower than the installed one, counts as
        // current; for example, latest "2.4" and installed "2.4.0" compare equal.
        if (latestVersion == null || compare(latestVersion, ComAppInfo.versionName) <= 0) {
            versionStateText.setText("已是最新版本");
        } else {
            versionStateText.setText("发现新版本 " + latestVersion);
        }
    }

    public void makeShowContent(String content) {
        if (contentText != null) {
            contentText.setText(content);
        }
    }

    /** 按点分的数字逐段比较；不是数字的段按 0 算。 */
    private static int compare(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        // The loop runs to the longer array and pads the shorter one with 0. For "2.3.0" against
        // "2.4.0" it stops at the second segment, 3 versus 4, and returns a negative value. A null
        // b is compared as all zeros.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? number(pa[i]) : 0;
            int y = i < pb.length ? number(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
