/*
 * A WebView that draws its own horizontal load-progress bar and a translucent menu bar of image
 * buttons (back, forward, refresh, share, close) as child views over the page. The constructor
 * builds the progress bar, then the menu, then installs the inner chrome client that shows,
 * updates and hides the bar as the page loads. On every scroll both overlays are moved to the new
 * scroll offset so they stay fixed on screen. The public setters restyle the menu after
 * construction and use the layouts and buttons the constructor created.
 */
package com.lornevio.sdk.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lornevio.base.Res;

@SuppressLint({"NewApi", "RtlHardcoded"})
public class GMWebView  extends WebView {

	// Used to build every child view; the close button casts it to Activity, so the view needs an
	// Activity context or that click throws ClassCastException.
	private Context mContext;
	private RelativeLayout mMainLayout;
	private RelativeLayout mMenuLayout;
	private ProgressBar mProgressBar;				//WebView 页面载入进度条
	
	
	// WebView页面菜单（自定义）
	private 	Button			btnBack;
	private 	Button			btnGo;
	private 	Button			btnRefresh;
	private 	Button			btnShare;
	private 	Button			btnClose;
	
	//构造函数（页面布局和菜单按钮）
	@SuppressLint({ "NewApi", "RtlHardcoded" })
	public GMWebView(Context context, AttributeSet attrs){
	    super(context, attrs);
	    
	    mContext = context;	    
	    // The progress bar is added before the menu layout, so the menu, added later, is drawn
	    // over it where they overlap.
	    setWebViewProgressBar();
	    setMainMenuBotton();
	    // Resolves to the inner WebChromeClient declared below, not the framework class, which is
	    // what drives mProgressBar.
	    setWebChromeClient(new WebChromeClient());
	  
	}
	
		
	
	/**
	 * WebView 页面载入进度条
	 * 
	 */
	private void setWebViewProgressBar()	{
		// The horizontal style attribute is looked up by name through Res; the bar is 20 px high.
		mProgressBar = new ProgressBar(mContext, null, Res.getResIDByName(mContext,"progressBarStyleHorizontal","attr"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
        mProgressBar.setLayoutParams(layoutParams);
        // Max 100 matches the 0–100 range WebView reports in onProgressChanged.
        mProgressBar.setMax(100);		        
        // WebView is an AbsoluteLayout, so it replaces these LinearLayout params with its own,
        // which lets onScrollChanged cast them to AbsoluteLayout.LayoutParams.
        addView(mProgressBar);
	}
	
	/**
	 * WebView 页面背景（自定义菜单布局）
	 * 
	 */
	private void setMainMenuBotton()	{

		// Fills the whole WebView and only holds the menu; onScrollChanged moves this layout, and
		// the menu sits inside it.
		mMainLayout = new RelativeLayout(mContext);
		
		RelativeLayout.LayoutParams MainParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mMainLayout.setLayoutParams(MainParams);		
		
		
		// 菜单配置 (Menu Bottom)
		mMenuLayout = new RelativeLayout(mContext);		
		mMenuLayout.setBackgroundColor(Color.parseColor("#000000"));
		// Sets alpha 200 of 255 on the black ColorDrawable just created, giving a translucent bar.
		mMenuLayout.getBackground().setAlpha(200);
		mMenuLayout.setGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams MenuParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 80);
		// The menu is 80 px high; setMenuTop later swaps this rule for ALIGN_PARENT_TOP.
		MenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	// 菜单设在底部
		mMenuLayout.setLayoutParams(MenuParams);
		
				
		// WebView页面菜单（自定义） 布局 LayoutParams	
		RelativeLayout.LayoutParams tempParams;		
		
		
		//菜单--Back(Start in int center)
		btnBack = new Button(mContext);
		btnBack.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_back")));
		tempParams = new RelativeLayout.LayoutParams(50, 50);
		tempParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Buttons are 50×50 px, 15 px above the menu's bottom, with start margins 50, 250, 450 and
		// 650 px, so each gap between buttons is 200 − 50 = 150 px.
		tempParams.setMarginStart(50);
		tempParams.setMargins(0, 0,		// MarginLeft-Top-Right-Bottom Space	
				0, 15);		
		btnBack.setLayoutParams(tempParams);
		btnBack.setGravity(Gravity.CENTER);
		btnBack.setOnClickListener(btnBack_Event);
		
		mMenuLayout.addView(btnBack);
		
		//菜单--Go(Start in int center)
		btnGo = new Button(mContext);
		btnGo.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_go")));
		tempParams = new RelativeLayout.LayoutParams(50, 50);
		tempParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tempParams.setMarginStart(250);
		tempParams.setMargins(0, 0, 		
				0, 15);		
		btnGo.setLayoutParams(tempParams);
		btnGo.setGravity(Gravity.CENTER);
		btnGo.setOnClickListener(btnGo_Event);
		
		mMenuLayout.addView(btnGo);
		
		//菜单--Refresh(Start in int center)
		btnRefresh = new Button(mContext);
		btnRefresh.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_refresh")));
		tempParams = new RelativeLayout.LayoutParams(50, 50);
		tempParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tempParams.setMarginStart(450);
		tempParams.setMargins(0, 0, 		
				0, 15);		
		btnRefresh.setLayoutParams(tempParams);
		btnRefresh.setGravity(Gravity.CENTER);
		btnRefresh.setOnClickListener(btnRefresh_Event);
		
		mMenuLayout.addView(btnRefresh);
		
		//菜单--Share(Start in int center)
		btnShare = new Button(mContext);
		btnShare.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_share")));
		tempParams = new RelativeLayout.LayoutParams(50, 50);
		tempParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tempParams.setMarginStart(650);
		tempParams.setMargins(0, 0, 		
				0, 15);			
		btnShare.setLayoutParams(tempParams);
		btnShare.setGravity(Gravity.CENTER);		
		btnShare.setOnClickListener(btnShare_Event);
		// Each left-side button is placed by its own margin from the parent's left edge, so hiding
		// share does not shift the others.
		btnShare.setVisibility(Button.GONE);		// 是否显示SHARE按键-默认为不显示
		
		mMenuLayout.addView(btnShare);
				
		//菜单--Close(Start in int center)
		btnClose = new Button(mContext);
		btnClose.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_close")));
		RelativeLayout.LayoutParams btnCloseParams = new RelativeLayout.LayoutParams(50, 50);
		// Close is pinned to the right edge with a 50 px end margin, independent of the left-side
		// buttons.
		btnCloseParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnCloseParams.setMarginEnd(50);
		btnCloseParams.setMargins(0, 0, 		
				0, 15);				
		btnClose.setGravity(Gravity.CENTER);
		btnClose.setLayoutParams(btnCloseParams);
		btnClose.setOnClickListener(btnClose_Event);

		mMenuLayout.addView(btnClose);
		
		// 创建继承父类-布局样式
		mMainLayout.addView(mMenuLayout);		
		
		// Main View 添加菜单布局		
		addView(mMainLayout);
	}

	
	 
	//自定义菜单按键点击事件
	
	protected OnClickListener btnBack_Event = new OnClickListener() {
    	
        public void onClick(View v) {        	

    		// The page script is called first with −1, then the WebView's own history steps back
    		// only if it has an earlier entry.
    		loadUrl("javascript:apppay.pageTransfer(-1)");  // 浏览器返回上一页

    		if (canGoBack())	{
    			goBack();
    		}
    		    		
        }
    };
	
    protected OnClickListener btnGo_Event = new OnClickListener() {
    	
        public void onClick(View v) {        	
        	
        	// Same pattern as back, with +1 and a forward step only when history allows it.
        	loadUrl("javascript:apppay.pageTransfer(1)");  // 浏览器下一页
        	
    		if (canGoForward())	{
    			goForward();
    		}
    		
        }
    };
    
    protected OnClickListener btnRefresh_Event = new OnClickListener() {
    	
        public void onClick(View v) {        	
        	reload();
        }
    };
       
    protected OnClickListener btnShare_Event = new OnClickListener() {
    	
        public void onClick(View v) {        	
        	// TODO: WebView Share
        }
    };
    
	protected OnClickListener btnClose_Event = new OnClickListener() {
    	
        // Closes the hosting Activity, which also removes this view.
        public void onClick(View v) {
            ((Activity) mContext).finish();
        }
    };
    
    
    public class WebChromeClient extends android.webkit.WebChromeClient {          
		@Override
        public void onProgressChanged(WebView view, int newProgress) {            
            // Logs every progress event, including the final 100.
            Log.i("ProgressWebView", "GMLog_ WebView Progres:" + newProgress+"%");
            // At 100 the bar is hidden; any lower value re-shows it if hidden and sets its fill,
            // e.g. 35 shows it at 35 of 100.
            if (newProgress == 100) {                 
                mProgressBar.setVisibility(GONE);
            } else {               
                if (mProgressBar.getVisibility() == GONE) {                     
                    mProgressBar.setVisibility(VISIBLE);
                }
                mProgressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
       
    
    
    /**
     * 所有关于底部菜单（MenuLayout），都是继承MainLayout父布局。 当WebView页面滚动时，要一起更新，否则必显示。
     */    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);               
        
        //WebView 滚动条改变
        
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) mProgressBar.getLayoutParams();
        // Children of this layout scroll with the content, so placing the bar at the scroll offset
        // (l, t) keeps it at the visible top; e.g. after scrolling to t = 600 it sits at y = 600.
        lp.x = l;
        lp.y = t;
        mProgressBar.setLayoutParams(lp);
        
        // Fresh full-size params at (l, t) keep the main layout covering the visible area, so the
        // menu inside stays at the visible bottom or top.
        AbsoluteLayout.LayoutParams MainParams = new AbsoluteLayout.LayoutParams(
    			LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,l,t);
        mMainLayout.setLayoutParams(MainParams);
       
    }
    
    
    /**
	 * WebView 页面菜单布局位置
	 * 
	 * @param isTop ：true：顶部；false：底部【default】
	 */
	public void setMenuTop(boolean isTop)	{
		
		// Both branches build new 80 px params with one rule, replacing the old rule rather than
		// adding to it.
		if(isTop)	{
			RelativeLayout.LayoutParams MenuParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 80);
			MenuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mMenuLayout.setLayoutParams(MenuParams);
		}
		else	{
			RelativeLayout.LayoutParams MenuParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 80);
			MenuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			mMenuLayout.setLayoutParams(MenuParams);
		}
	}
	
	/**
	 * WebView 页面菜单背景色
	 * 
	 * @param color ：颜色编码--#000000：黑色；#FF0000：红色
	 */
	public void setMenuBackgroundColor(String color)	{
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, e.g. one
		// without a leading #.
		mMenuLayout.setBackgroundColor(Color.parseColor(color));
	}
	
	/**
	 * WebView 页面菜单背景透明度
	 * 
	 * @param alpha ：透明度--0-255 默认：200  
	 */	
	public void setMenuBackgroundAlpha(int alpha)	{
		// Applies to whatever background is current, including an image set by
		// setMenuBackgroundImage; 0 is fully clear, 255 fully opaque.
		mMenuLayout.getBackground().setAlpha(alpha);
	}
	
	
	/**
	 * WebView 页面菜单背景图片
	 * 
	 * @param Resource ：R.Drawable
	 */	
	public void setMenuBackgroundImage(int Resource)	{
		mMenuLayout.setBackgroundResource(Resource);
	}
	
	// Only the back image changes between enabled and disabled; the click listener stays attached
	// either way.
	public void setButtonBackPress(boolean canPress)	{
    	
		if(canPress) {
			btnBack.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_back")));
		}	else	{
			btnBack.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_back_false")));
		}
    }
	
	/**
	 * 
	 * @param canPress ：true 显示enable按钮； false显示disable按钮
	 */
	public void setButtonGoPress(boolean canPress)	{
    	
		 // Only the forward image changes; btnGo_Event still runs when clicked with false.
		 if(canPress) {
		    	btnGo.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_go")));
		 }	else	{
			 btnGo.setBackground(mContext.getResources().getDrawable(Res.getDrawableResIDByName(mContext,"menu_go_false")));
		 } 		 
    }
	
	/**
	 * 是否显示Share 按钮
	 * 
	 * @param display ：默认 false, Share Butoon: true 显示
	 */
	public void setButtonShare(boolean display)	{
		// GONE rather than INVISIBLE, matching the default set during construction.
		if (display)	{
			btnShare.setVisibility(Button.VISIBLE);
		}
		else	{
			btnShare.setVisibility(Button.GONE);
		}
	}
	
	

}
