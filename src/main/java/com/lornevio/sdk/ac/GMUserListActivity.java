/*
 * Lets the player pick or remove one of up to ten saved accounts, each shown in a fixed layout
 * slot. onCreate binds click listeners to every slot once, then showlist loads the saved accounts
 * into ul and shows or hides the slots. Tapping a name returns that account's name and password as
 * the result. Tapping its button deletes the account and reloads the list, so the listeners always
 * read the current ul.
 */
package com.lornevio.sdk.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.lornevio.base.Res;
import com.lornevio.sdk.GMUsersManage;

import java.util.ArrayList;
import java.util.Map;

public class GMUserListActivity extends Activity {
	private Context mContext;
	/**
	 * Holds the rows from the last showlist call; the click handlers index into it, so it must be
	 * reloaded whenever the slots change.
	 */
	public ArrayList<Map<String, String>> ul = null;
	public GMUsersManage userManage =null;
	/**
	 * Must match the number of f, username and btn slots the layout defines, numbered from 0.
	 */
	private int maxusernum=10; // 最多显示多少个用户
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 
	    super.onCreate(savedInstanceState);
		mContext =this;
		setContentView(Res.getLayoutResIDByName(mContext,"activity_gmuser_list"));
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// AppsFlyer 登入
		AppsFlyerLib.getInstance().sendDeepLinkData(this);
		initclick();
		showlist();
	}
	
	public void showlist()
	{
		userManage = new GMUsersManage(this);
		// Slots 0 to size-1 show a saved name and the rest up to maxusernum are hidden; for
		// example, 3 users show f0–f2 and hide f3–f9.
		ul = userManage.GetUserList(1003,maxusernum);
		
		int i=0;
		for (; i < ul.size(); i++) {
			Map<String, String> c = ul.get(i);
			FrameLayout fr 	= (FrameLayout) findViewById(Res.getIdResIDByName(this, "f"+i));
			fr.setVisibility(View.VISIBLE);

			TextView tv = (TextView)findViewById(Res.getIdResIDByName(this, "username" + i));
			tv.setText(c.get("UserName"));
			
		}
		for (; i < maxusernum; i++) {
			FrameLayout fr = (FrameLayout) findViewById(Res.getIdResIDByName(this, "f" + i));
			// An INVISIBLE slot keeps its space, and its views get no clicks.
			fr.setVisibility(View.INVISIBLE);
		}
	}
	
	public void initclick()
	{
		 
		// Each listener finds its slot from its own resource name, so "username3" or "btn3"
		// resolves to ul.get(3).
		for (int i=0; i <maxusernum; i++){
			TextView tv = (TextView)findViewById(Res.getIdResIDByName(this, "username"+i));
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					String name =getResources().getResourceEntryName(v.getId());

					int index =Integer.parseInt(name.replace("username", ""));
					LoginUser(ul.get(index));
				}
			});
			



			Button b = (Button)findViewById(Res.getIdResIDByName(this, "btn"+i));
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name =getResources().getResourceEntryName(v.getId());
					int index =Integer.parseInt(name.replace("btn", ""));

					deleteUserLogin(ul.get(index));  //刪除
				}
			});
		}
	}
	public void deleteUserLogin(Map<String, String> c)
	{
		Log.i("click", "GMLog_ "+c.get("UserId"));
		// The condition string selects the row by UserId. Reloading the list afterwards keeps the
		// slots and ul aligned.
		userManage.deleteUserLogin(" UserId="+c.get("UserId")+" ");
		showlist();
	}
	
	public void LoginUser(Map<String, String> c)
	{
		// The caller receives the stored name and password as RESULT_OK extras.
		Intent ref = new Intent();
		ref.putExtra("UserName", c.get("UserName"));
		ref.putExtra("Password", c.get("Password"));
		setResult(RESULT_OK, ref);
		finish();
	}

	/**
	 * Takes a View so it can serve as a click handler; closes with RESULT_CANCELED and no data.
	 */
	public void btnuserlistclose(View v)
	{

		
		setResult(RESULT_CANCELED, null);
		finish();
	}

    @Override
    protected void onResume() {
        super.onResume();
        Res.OverrideLayout(mContext, (FrameLayout)findViewById(Res.getIdResIDByName(mContext, "mainbglayout")));
    }

}
