/*
 * Modal privacy-agreement dialog that stays up until the user agrees or declines. onCreate centres
 * the window as a full-width box and puts the app's label into the message. It also makes the last
 * characters of the bottom line a link that opens HuaweiOtherProtocolActivity. The back key and
 * outside touches are swallowed, so the only way out is one of the two buttons. Their tags select
 * the branch in onClick, and the outcome is stored through SettingsUtil.
 */
package com.brilavan.huawei.protocol;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.huawei.openalliance.ad.R;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.kinetic.config.ConfigVigame;
import com.brilavan.huawei.util.SettingsUtil;

/**
 * 隐私政策弹框，覆盖activity修改弹框样式
 */
public class HuaweiProtocolDialogActivity extends FragmentActivity implements View.OnClickListener {
    private Button positiveButton;
    private Button negativeButton;
    private TextView contentView;
    private TextView titleView;
    private TextView bottomView;
    private String appLabel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested orientation is left unset on API 26 only; every other level takes it from
        // the shared config.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            int orientation = ConfigVigame.getInstance().getScreenOrientation();
            setRequestedOrientation(orientation);
        }
        setContentView(R.layout.activity_protocol_dialog);
        // The window is full width, only as tall as its content, and centred on screen.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
        contentView = (TextView) findViewById(R.id.tv_msg);
        titleView = (TextView) findViewById(R.id.tv_title);
        bottomView = (TextView) findViewById(R.id.tv_msg2);
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            // appLabel starts empty, so the label is always looked up: from its resource, or, when
            // the manifest gives it as plain text (labelRes 0), from the package manager.
            if (TextUtils.isEmpty(appLabel))
                appLabel = labelRes != 0 ? getResources().getString(labelRes) : packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, appLabel is still empty and the message is formatted with
        // an empty name.
        String content = String.format(getResources().getString(R.string.procotol_content), appLabel);
        contentView.setText(content);
        titleView.setText(R.string.procotol_title);
        String bottomContent = getResources().getString(R.string.procotol_bottom);
        SpannableStringBuilder spanStr = new SpannableStringBuilder(bottomContent);
        spanStr.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {//对特定字段设置了点击事件
                showOtherProtocol();
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0569cc"));
                ds.setUnderlineText(false);
            }
        }, bottomContent.length() - 5, bottomContent.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//对文本末尾的几个字设置点击事件
        bottomView.setText(spanStr);
        bottomView.setMovementMethod(LinkMovementMethod.getInstance());//启动移动式方法来响应上面的点击事件，必须要加

        negativeButton = (Button) findViewById(R.id.btn_negative);
        // Tags 1 and 2 are boxed Integers; onClick unboxes them to choose decline or accept.
        negativeButton.setTag(1);
        positiveButton = (Button) findViewById(R.id.btn_positive);
        positiveButton.setTag(2);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Tag 1 declines: it stores the choice, closes this dialog and the current game activity,
        // then ends the process. Tag 2 agrees: it stores the acceptance and closes the dialog.
        if ((int) v.getTag() == 1) {//disagree
            SettingsUtil.getInstance(HuaweiProtocolDialogActivity.this).userDecline();
            finish();
            if (SDKManager.getInstance().getCurrentActivity() != null)
                SDKManager.getInstance().getCurrentActivity().finish();
            // userDecline writes with commit, which completes before returning, so the declined
            // state is stored before the process ends.
            System.exit(0);
        } else if ((int) v.getTag() == 2) {//agree
            SettingsUtil.getInstance(HuaweiProtocolDialogActivity.this).userAgree();
            finish();
        }
    }

    /**
     * 拦截返回键，弹窗界面不关闭
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Returning true consumes the back key, so the dialog cannot be dismissed without a
            // choice.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //触摸无效
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not calling super skips Activity's default handling, which can finish the activity on a
        // touch outside the window.
        return false;
    }

    public void showOtherProtocol(){
        // Opens the full agreement page on top; this dialog stays underneath and is seen again
        // when that page finishes.
        Intent intent = new Intent(this, HuaweiOtherProtocolActivity.class);
        startActivity(intent);
    }
}
