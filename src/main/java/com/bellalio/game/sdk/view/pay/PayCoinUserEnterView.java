/*
 * Shows the amount-entry screen in its own dialog and checks the typed yuan amount before opening
 * the coin payment screen. On confirm, the text is cut to at most two decimals and parsed, and it
 * must be above 0 and below 10000. A valid amount opens a new full-screen, non-outside-cancelable
 * dialog holding a PayCoinMainView, then closes the entry dialog. Cancel and the exit area only
 * close the entry dialog.
 */
package com.bellalio.game.sdk.view.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cd.ll.game.common.util.UtilResources;
import com.cd.ll.game.sdk.SDKCallBackListener;
import com.bellalio.game.sdk.activity.SDKActivity;
import com.bellalio.game.sdk.util.Utils;
import com.bellalio.game.sdk.widget.SdkDialog;

/**
 * @描述: 用户输入金额.
 */
public class PayCoinUserEnterView implements View.OnClickListener {

    private Context context;
    private View convertMainView;
    private LinearLayout layRechargeUserEngerExit;
    private EditText edtUserEnterValue;
    private Button btnCancel;
    private Button btnConfirm;
    private SdkDialog enterDialog;
    private SdkDialog payDialog;

    /**
     * Copied into SDKActivity's static listener on each confirm tap.
     */
    private SDKCallBackListener sdkCallBackListener;
    private float moneyFloat;

    /**
     * 构造方法
     *
     * @param context
     * @param enterDialog
     */
    public PayCoinUserEnterView(Context context, SdkDialog enterDialog) {
        this.context = context;
        this.enterDialog = enterDialog;
        initView();
    }

    /**
     * 初始化View.
     */
    private void initView() {
        convertMainView = LayoutInflater.from(context).inflate(UtilResources.getLayoutId(context, "ll_pay_balance_user_enter"), null);
        layRechargeUserEngerExit = (LinearLayout) convertMainView.findViewById(UtilResources.getId(context, "ll_recharge_user_enger_exit"));
        edtUserEnterValue = (EditText) convertMainView.findViewById(UtilResources.getId(context, "ll_user_enter_value"));
        btnCancel = (Button) convertMainView.findViewById(UtilResources.getId(context, "ll_cancel_button"));
        btnConfirm = (Button) convertMainView.findViewById(UtilResources.getId(context, "ll_confirm_button"));

        layRechargeUserEngerExit.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    public View getMainView() {
        return convertMainView;
    }

    @Override
    public void onClick(View v) {
        if (v == btnCancel) {
            dissmissDialog();
        } else if (v == layRechargeUserEngerExit) {
            dissmissDialog();
        } else if (v == btnConfirm) {
            // This copy happens before validation, so it takes place even when the amount is
            // rejected.
            SDKActivity.sdkCallBackListener = sdkCallBackListener;
            String money = edtUserEnterValue.getText().toString();
            // A lone "." is rejected here because it would not parse as a number.
            if (money == null || money.length() == 0 || ".".equals(money)) {
                Utils.getInstance().toast(context, "充值金额不能为空");
            } else {
                // 最多保留两位小数
                if ((money.indexOf(".") != -1) && (money.length() - money.indexOf(".")) > 2) {
                    // For example, "12.345" has '.' at index 2 and length 6, so 6 - 2 = 4 > 2 and
                    // substring(0, 5) gives "12.34". "12.3" gives 4 - 2 = 2 and is kept.
                    money = money.substring(0, money.indexOf(".") + 3);
                }
                moneyFloat = Float.valueOf(money);
                // Truncation can zero an amount: "0.001" becomes "0.00", which parses to 0 and is
                // rejected here.
                if (moneyFloat <= 0) {
                    Utils.getInstance().toast(context, "充值金额不能小于0.01元");
                } else if (moneyFloat >= 10000) {
                    Utils.getInstance().toast(context, "最大充值金额不能超过一万元");
                } else {
                    payDialog = new SdkDialog(context, UtilResources.getStyleId(context, "ll_full_screen_dialog"));
                    PayCoinMainView payCoinProjectView = new PayCoinMainView(context, payDialog, moneyFloat);
                    payDialog.setContentView(payCoinProjectView.getMainView());
                    payDialog.setCanceledOnTouchOutside(false);
                    payDialog.show();
                    // The entry dialog is closed only after the payment dialog is already showing.
                    dissmissDialog();
                }

            }
        }
    }

    private void dissmissDialog() {
        if (enterDialog != null && enterDialog.isShowing()) {
            enterDialog.dismiss();
        }
    }
}
