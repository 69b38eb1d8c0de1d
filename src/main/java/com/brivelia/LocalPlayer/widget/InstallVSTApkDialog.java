/*
 * Dialog that offers to install an APK from a given Uri, with an install button above a cancel
 * button at the lower left of a background image. Install hands the Uri to the system as a package
 * archive in a new task and then closes the dialog. Cancel only closes the dialog. Both button
 * labels pass through UUtils.adapterLanguage.
 */
package com.brivelia.LocalPlayer.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivelia.LocalPlayer.R;
import com.brivelia.LocalPlayer.UUtils;
import com.brivelia.dev.common.util.Utils;

public class InstallVSTApkDialog extends Dialog{

    private Context mContext;
    private Button mOkBtn, mCancelBtn;

    /**
     * When this is null, install does nothing but the dialog still closes.
     */
    private Uri mApkUri;

    public InstallVSTApkDialog(Context context, Uri apkUri){
        super(context, R.style.upgradDialog);
        mContext = context;
        mApkUri = apkUri;
        init();
    }
    /**
     * Back closes the dialog only while this is true. It starts as true.
     */
    private boolean backKeyEnable=true;
    @Override
    public void onBackPressed() {
        if(backKeyEnable)super.onBackPressed();
    }

    private void init(){
        LinearLayout layout = new LinearLayout(mContext);
        // Bottom-left gravity keeps the buttons in the lower-left corner of the background.
        layout.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.apk_bg);

        mOkBtn = new Button(mContext);
        mOkBtn.setBackgroundResource(R.drawable.apk_btn);
        mOkBtn.setText(UUtils.adapterLanguage("安装"));
        mOkBtn.setTextColor(mContext.getResources().getColorStateList(R.color.apk_btn_text));
        mOkBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 30));
        mOkBtn.setGravity(Gravity.CENTER);
        mOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                installApk();
                // installApk only starts the installer activity, so closing right after it does
                // not wait for the install to finish.
                dismiss();
            }
        });

        // Install is 380 by 82 units. Cancel below uses the same size plus a 30-unit top margin.
        layout.addView(mOkBtn, Utils.getFitSize(mContext, 380), Utils.getFitSize(mContext, 82));

        mCancelBtn = new Button(mContext);
        mCancelBtn.setBackgroundResource(R.drawable.apk_btn);
        mCancelBtn.setText(UUtils.adapterLanguage("取消"));
        mCancelBtn.setTextColor(mContext.getResources().getColorStateList(R.color.apk_btn_text));
        mCancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.getFitSize(mContext, 30));
        mCancelBtn.setGravity(Gravity.CENTER);
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });


        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(Utils.getFitSize(mContext, 380), Utils.getFitSize(mContext, 82));

        cp.topMargin = Utils.getFitSize(mContext, 30);
        layout.addView(mCancelBtn, cp);

        // Moves the buttons 6 units from the left edge and 50 units above the bottom.
        layout.setPadding(Utils.getFitSize(mContext, 6), 0, 0, Utils.getFitSize(mContext, 50));

        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void installApk(){
        if(mApkUri!=null){
            Intent it = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This MIME type marks the Uri as an Android package, so the system's package
            // installer handles the view request.
            it.setDataAndType(mApkUri, "application/vnd.android.package-archive");
            mContext.startActivity(it);
        }
    }
}
