/*
 * Shows the address this device serves on, as text and as a QR code, once native libraries are
 * loaded. onCreate starts the loader through SoManagerUtil, and only on its success callback does
 * it move to the UI thread to inflate the layout, bind the views and fill them; until that
 * callback the activity has no content view.
 */
package com.brivelia.LocalPlayer.component.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivelia.LocalPlayer.R;
import com.brivelia.SoManager.SoManagerUtil;
import com.brivelia.dev.common.util.TdCode;
import com.brivelia.dev.common.util.Utils;

public class RemotePushSettingActivity extends BaseActivity {
    private TextView mHeadText;
    private ImageView mImageView;
    private Bitmap bitmap = null;
    private String localUrl = null;
    private TextView mWebsiteText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoManagerUtil.startSoServer(getApplicationContext(), new SoManagerUtil.SoLoadListenear() {
            @Override
            public void loadingSuccess() {
                // Inflating and binding views is posted to the UI thread because view methods must
                // run there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(R.layout.activity_push_setting);
                        // initView must run before initData, which dereferences the view fields
                        // that initView assigns.
                        initView();
                        initData();
                    }
                });
            }
        });
    }

    private void initView() {
        mHeadText = (TextView) findViewById(R.id.setting_title_what_text);
        mWebsiteText = (TextView)findViewById(R.id.setting_push_website);
        mImageView = (ImageView) findViewById(R.id.setting_push_img_qrcode);
    }

    private void initData() {
        String push_more = getResources().getString(R.string.push_more);
        mHeadText.setText(push_more);
        localUrl = "http://"+ Utils.getLocalIpAddress()+":8053";
        if(!TextUtils.isEmpty(localUrl)) {
            mWebsiteText.setText(localUrl);
            mWebsiteText.getPaint().setFakeBoldText(true);
        }
        // The QR image encodes that same URL at a fixed 262 by 262 size.
        int qrW = 262;
        int qrH = 262;
        bitmap = TdCode.getTdCodeBitmap(qrW, qrH, localUrl, getApplicationContext());
        mImageView.setImageBitmap(bitmap);
    }

}
