/*
 * Shows the privacy-agreement dialog. On create it fills in a title, a first message formatted
 * with the app's label, and a second message whose trailing words open
 * HuaweiOtherProtocolActivity; it then wires two tagged buttons to onClick. Declining stores the
 * refusal through SettingsUtil, finishes this activity and VigameLoader.mActivity, and exits the
 * process. Agreeing stores consent, calls HuaweiInitUtil.agreed() and closes only this dialog. The
 * back key is swallowed, so the two buttons are the only way out.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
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
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.huawei.openalliance.ad.R;
import com.norneVio.HuaweiUtils.HuaweiInitUtil;
import com.norneVio.HuaweiUtils.SettingsUtil;
import com.selnoVio.VigameLoader;

public class HuaweiProtocolDialogActivity extends FragmentActivity implements View.OnClickListener{

    private TextView protocolContentTv;
    private TextView protocolTitleTv;
    private TextView protocolBottomTv;
    private Button nagativeBtn;
    private Button positiveBtn;

    /**
     * Holds the app label that is inserted into the first message; it starts empty, so the lookup
     * in onCreate fills it whenever the package info is found.
     */
    private String APP_TITLE = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The requested orientation is copied from VigameLoader.mScreenOrientation on every API
        // level except 26, where the system default is kept.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
            setRequestedOrientation(VigameLoader.mScreenOrientation);
        }
        setContentView(R.layout.activity_protocol_dialog);
        // Full screen width with content height, centred, places the window as a band across the
        // middle of the screen.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.CENTER);
        protocolContentTv = findViewById(R.id.tv_msg);
        protocolTitleTv = findViewById(R.id.tv_title);
        protocolBottomTv = findViewById(R.id.tv_msg2);

        try{
            PackageManager packageManager = getPackageManager();
            // Reads the label resource from the package's own ApplicationInfo; a
            // NameNotFoundException is only logged and leaves APP_TITLE unchanged.
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            int labelRes = packInfo.applicationInfo.labelRes;
            if (TextUtils.isEmpty(APP_TITLE)) {
                APP_TITLE = getResources().getString(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //设置第一段隐私描述，填入应用名
        String content=String.format(getResources().getString(R.string.procotol_content), APP_TITLE);
        protocolContentTv.setText(content);

        //设置标题
        protocolTitleTv.setText(R.string.procotol_title);

        //设置第二段隐私描述，末尾的协议文字突出显示，并添加监听器
        String text = getResources().getString(R.string.procotol_bottom);
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        // The clickable span covers the 8 characters ending one before the last: for a
        // 30-character string the start is 30-9=21 and the exclusive end is 30-1=29, so indices
        // 21–28 are coloured, not underlined, and call showOtherProtocol(), while the final
        // character stays plain.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showOtherProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#0569cc"));
                ds.setUnderlineText(false);
            }
        }, text.length() - 9, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolBottomTv.setText(spannable);
        // LinkMovementMethod is what routes taps on the TextView to the ClickableSpan; without it
        // the span is drawn but never receives clicks.
        protocolBottomTv.setMovementMethod(LinkMovementMethod.getInstance());

        //设置底部后退确定按钮
        nagativeBtn = findViewById(R.id.btn_negative);
        // Tags 1 and 2 are the keys onClick switches on, since both buttons share this activity as
        // their listener.
        nagativeBtn.setTag(1);
        positiveBtn = findViewById(R.id.btn_positive);
        positiveBtn.setTag(2);
        nagativeBtn.setOnClickListener(this);
        positiveBtn.setOnClickListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves any touch that reaches the activity unconsumed.
        return false;
    }

    /**
     * Reports whether a touch lies beyond the decor view's bounds, widened on every side by the
     * window touch slop; for a 1000-pixel-wide window with slop 16, x = 1017 is out and x = 1016
     * is in.
     */
    private  boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));

    }

    @Override
    public void onClick(View v) {
        // Tag 1 is the decline button and tag 2 the accept button; any other value matches no case
        // and nothing happens.
        int tag = (int) v.getTag();
        switch (tag){
            case 1:
                // 用户点击不同意隐私
                SettingsUtil.getInstance(HuaweiProtocolDialogActivity.this).userDecline();
                // The dialog is finished first, then the host game activity, before System.exit(0)
                // ends the whole process, so nothing runs after a refusal.
                finish();
                // 退出游戏
                if(VigameLoader.mActivity != null){
                    VigameLoader.mActivity.finish();
                }
                System.exit(0);
                break;
            case 2:
                // 用户点击同意隐私
                SettingsUtil.getInstance(HuaweiProtocolDialogActivity.this).userAgree();
                // Consent is written through SettingsUtil first, then HuaweiInitUtil is notified;
                // only this dialog closes while the game keeps running.
                HuaweiInitUtil.agreed();
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key keeps the dialog open until one of the buttons is pressed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 跳转至具体的协议说明
     */
    public void showOtherProtocol() {
        // Opens the detailed protocol screen on top; this dialog stays beneath it, so going back
        // lands on the choice again.
        startActivity(new Intent(HuaweiProtocolDialogActivity.this, HuaweiOtherProtocolActivity.class));
    }
}
