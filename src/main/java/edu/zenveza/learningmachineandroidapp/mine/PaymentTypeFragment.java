/*
 * Shows whether the account has paid, read once from the cached user info's paymentDate when the
 * view is created. The text does not change until the view is created again.
 */
package edu.zenveza.learningmachineandroidapp.mine;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import edu.zenveza.learningmachineandroidapp.R;

import lib.base.common.user.AppInfo;

import org.json.JSONObject;

/** 购买服务页：只显示账号的购买状态（服务器用户信息中的 paymentDate），不在此购买。 */
public class PaymentTypeFragment extends Fragment {

    public static PaymentTypeFragment newInstance() {
        return new PaymentTypeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_payment_type, container, false);
        TextView stateText = rootView.findViewById(R.id.tv_payment_state);
        JSONObject user = AppInfo.getUserInfo(requireContext());
        String paymentDate = user == null ? "" : user.optString("paymentDate");
        // A missing paymentDate gives "" and a JSON null gives "null"; both read as not purchased.
        // Any other value is shown unchanged inside the brackets.
        if (TextUtils.isEmpty(paymentDate) || "null".equals(paymentDate)) {
            stateText.setText("当前账号未购买");
        } else {
            stateText.setText("已购买（" + paymentDate + "）");
        }
        return rootView;
    }
}
