/*
 * Shows one switch for reporting learning state. The switch starts from the stored AppInfo
 * setting, and each change is written back through AppInfo.setControl with "mine" as the source
 * argument.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;

/** 管控页：是否上报学习状态（前后台与所在页面）。 */
public class ControlUsFragment extends Fragment {

    public static ControlUsFragment newInstance() {
        return new ControlUsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_control_us, container, false);
        CompoundButton reportSwitch = rootView.findViewById(R.id.switch_report_state);
        reportSwitch.setChecked(AppInfo.isReportEnabled(requireContext()));
        // The listener is attached after setChecked, so setting the initial state does not write
        // the setting back.
        reportSwitch.setOnCheckedChangeListener((button, checked) ->
                AppInfo.setControl(requireContext(), checked, "mine"));
        return rootView;
    }
}
