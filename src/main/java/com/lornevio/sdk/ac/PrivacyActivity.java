/*
 * Shows the privacy text chosen by the device's country, and closes with RESULT_OK once the user
 * has checked the agreement box.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lornevio.base.Comm;
import com.lornevio.base.Res;

import java.util.Locale;

public class PrivacyActivity extends Activity{
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		mContext =this;

        setContentView(Res.getLayoutResIDByName(mContext,"activity_privacy"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        String Country = Locale.getDefault().getCountry().toUpperCase();
        String FileName;
        // MY shares the CN text; any other country code, including an empty one, uses the English
        // file.
        switch (Country) {
            case "TW":
                FileName = "privacy_TW.txt";
                break;
            case "HK":
                FileName = "privacy_HK.txt";
                break;
            case "CN":
                FileName = "privacy_CN.txt";
                break;
            case "MY":
                FileName = "privacy_CN.txt";
                break;
            default :
                FileName="privacy_EN.txt";
                break;
        }
		String PrivacyTXT=Comm.getAssetsFile(mContext,"GMPrivacy/"+FileName);
		EditText edit =(EditText)findViewById(Res.getIdResIDByName(mContext, "txtPrivacy"));
		edit.setText(PrivacyTXT);
	}

	public void AgreePrivacy_Event(View v)//同意使用协议  
	{
		CheckBox cbAgree =(CheckBox)findViewById(Res.getIdResIDByName(mContext, "cbAgree"));
		// Nothing happens until the box is checked; then the caller gets RESULT_OK with no data.
		if( cbAgree.isChecked() )
		{
			Log.i("", "同意用戶隱私政策");
			setResult(RESULT_OK, null);
			finish();
		}
	}
}
