/*
 * Receives inbound links and stores the values they carry in GMData for later use. A gift code
 * comes from the App Link target URL when one is present; otherwise a promotion code is fetched
 * from Facebook's deferred app link. When the intent also has a data URI, its query string is
 * saved and the app's launch activity is brought up.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.GMData;
import com.lornevio.base.Res;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;

public class OpenAPIActivity extends Activity {
	private Context mContext;
	private GMData gmData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Any exception in this setup is caught and dropped.
		try {
			mContext =this;
			setContentView(Res.getLayoutResIDByName(mContext,"activity_open_api"));

			gmData = new GMData(mContext);

			// AppsFlyer 登入
	        AppsFlyerLib.getInstance().sendDeepLinkData(this);
	        FacebookSdk.sdkInitialize(this);
	        // Bolts reads the App Link target from the inbound intent. The result is null when the
	        // intent carries no App Link, and in that case the deferred link is tried instead.
	        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		              
            if (targetUrl != null){
            	String giftcode=targetUrl.getQueryParameter("giftcode");
            	gmData.set("giftcode", giftcode);
            	Log.i("GM", "GMLog_GiftCode: "+ giftcode);
            	Log.i("GM", "GMLog_targetUrl: "+ targetUrl);
            } 
            else{
            	// FaceBook
            	
	            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
	                @Override
	                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
	                	try {
	                		 String promoCode = appLinkData.getPromotionCode();
		                      if (promoCode != null){
		                      	gmData.set("promoCode", promoCode);
		                      	Log.i("GM", "GMLog_promoCode: "+ promoCode);
		                      }
	                	} catch (Exception e) {
	                		
	                	}
	                }
	              }
	            );
            }
            
          	Intent intent = getIntent();
          	Uri uri = intent.getData(); //openApi?QueryParameter
            if (uri !=null)
            {   
            	// The raw query string of the opening URI is stored, then the app's launch
            	// activity is started with CLEAR_TOP. If the package has no launch intent,
            	// addFlags throws and the outer catch ends onCreate.
            	gmData.set("OpenAPI_QueryParameter", uri.getQuery());
            	
                Intent LaunchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(LaunchIntent);
            }  
    		
			
		} catch (Exception e) {
		}
		

	}
	
	 

}
