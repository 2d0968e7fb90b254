/*
 * Builds a confirmation dialog from layout and view ids looked up by name, with a title, up to
 * three optional message lines and a confirm and a cancel button. The view fields are filled in
 * onCreate, which the dialog runs on its first show() or create(), so the text, color and
 * visibility setters must be called after that. A button press dismisses the dialog and then
 * reports the choice through the registered GameDialogListener. While the dialog is shown it keeps
 * the navigation and status bars hidden, and it hides them again whenever the system brings them
 * back.
 */
package com.obnetia.framework.agent;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetia.framework.util.DcResUtil;

public class DcGameDailog extends Dialog implements android.view.View.OnClickListener{

	/**
	 * These views stay null until onCreate has inflated the layout; only SetTextSize checks for
	 * that.
	 */
	private TextView messageTextView;
	private TextView message2TextView;
	private TextView message3TextView;

	private TextView title_tv;
	private Button commintBtn;
	private Button cancelBtn;
	private GameDialogListener listener;
	/**
	 * Kept so the color setters can resolve color resources by name.
	 */
	private Context mContext;
	private LinearLayout buttonLayout;
	/**
	 * Stretches the window to full width with height wrapping its content; the default back and
	 * outside-touch cancelling is left as it is.
	 */
	public DcGameDailog(Context context) {
		super(context, DcResUtil.getStyleId("FullScreenDialogStyle"));
		mContext = context;
		getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	/**
	 * Places the window by the given Gravity flags, and the dialog cannot be closed by the back
	 * key or by touching outside it, so only the two buttons end it.
	 */
	public DcGameDailog(Context context, int gravity) {
		super(context, DcResUtil.getStyleId("FullScreenDialogStyle"));
		mContext = context;

		// 设置位置
		getWindow().getAttributes().gravity = gravity;

		setCancelable(false);
		setCanceledOnTouchOutside(false);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are resolved by name at runtime, so a renamed resource breaks here
		// and not at compile time.
		setContentView(DcResUtil.getIdByName("prilelor_agreement_dialog_v3", "layout"));
		buttonLayout=(LinearLayout)findViewById(DcResUtil.getId("game_dialog_layouts"));
		
             
		messageTextView=(TextView)findViewById(DcResUtil.getId("dialog_messages"));
		message2TextView=(TextView)findViewById(DcResUtil.getId("dialog_message_v2s"));
		message3TextView=(TextView)findViewById(DcResUtil.getId("dialog_message_v3s"));
		title_tv=(TextView)findViewById(DcResUtil.getId("tv_logos"));
		
		commintBtn=(Button)findViewById(DcResUtil.getId("sures"));
		cancelBtn=(Button)findViewById(DcResUtil.getId("cancels"));


		// Both buttons share onClick, which tells them apart by reference.
		commintBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
 
	}
	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener runs, so the listener may show a new dialog
		// or this one again.
		if(v==commintBtn){
			if(this!=null&&this.isShowing())
				this.dismiss();
			if(listener!=null)
				listener.onclick();
		}
		
		if(v==cancelBtn){
			if(this!=null&&this.isShowing())
				this.dismiss();
			if(listener!=null)
				listener.onCancelclick();
		}
		
	}
	/**
	 * Sets the title and both button labels in one call; it needs onCreate to have run first.
	 */
	public void replaceResource(String tip,String sure,String cancel){
		title_tv.setText(tip);
		commintBtn.setText(sure);
		cancelBtn.setText(cancel);
	}
	public void setMessage0(String mssage) {
		if(mssage!=null&&mssage.length()>0){
				messageTextView.setVisibility(View.VISIBLE);
				messageTextView.setText(mssage);
				
				ViewTreeObserver vto = messageTextView.getViewTreeObserver();   
				// Alignment waits until layout, because the line count is not known before then: a
				// message that fits on one line is centred, a longer one is left-aligned and
				// vertically centred.
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {     
				    	   @Override     
				    	   public boolean onPreDraw() {
				    		   	 if(messageTextView.getLineCount() <= 1) {
				    		   			messageTextView.setGravity(Gravity.CENTER);
				    		   	}else{
				    		   			messageTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				    		   	}
				    		   return true;  
				    	   }   
				   }); 
				  
				// This left alignment applies only until the first pre-draw pass, when the
				// listener above replaces it.
				messageTextView.setGravity(Gravity.LEFT);
				// Makes the links in the text respond to taps.
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
				
			}else{
				// A null or empty message hides the view so it takes no space.
				messageTextView.setVisibility(View.GONE);
			}
	}
	
	/**
	 * Same as setMessage0 but keeps the spans of a SpannableString, such as clickable links.
	 */
	public void setMessage(SpannableString mssage) {
		if(mssage!=null&&mssage.length()>0){
				messageTextView.setVisibility(View.VISIBLE);
				messageTextView.setText(mssage);
				
				ViewTreeObserver vto = messageTextView.getViewTreeObserver();   
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {     
				    	   @Override     
				    	   public boolean onPreDraw() {
				    		   	 if(messageTextView.getLineCount() <= 1) {
				    		   			messageTextView.setGravity(Gravity.CENTER);
				    		   	}else{
				    		   			messageTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				    		   	}
				    		   return true;  
				    	   }   
				   }); 
				  
				messageTextView.setGravity(Gravity.LEFT);
				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
				
			}else{
				messageTextView.setVisibility(View.GONE);
			}
	}

	/**
	 * A size of 1 or less leaves that view at its layout size; for example SetTextSize(0, 14)
	 * changes only the message. Values are taken as scaled pixels.
	 */
	public void SetTextSize(int titleSize,int msgSize){
		if(title_tv!=null&&titleSize>1)
		 	title_tv.setTextSize(titleSize);

		if(messageTextView!=null&&msgSize>1)
			messageTextView.setTextSize(msgSize);
	}

	/**
	 * Fills the second message view with the same visibility and alignment rules as setMessage.
	 */
	public void setMessagev2(SpannableString mssage) {
		if(mssage!=null&&mssage.length()>0){
				message2TextView.setVisibility(View.VISIBLE);
				message2TextView.setText(mssage);
				
				ViewTreeObserver vto = message2TextView.getViewTreeObserver();   
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {     
				    	   @Override     
				    	   public boolean onPreDraw() {
				    		   	 if(message2TextView.getLineCount() <= 1) {
				    		   			message2TextView.setGravity(Gravity.CENTER);
				    		   	}else{
				    		   			message2TextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				    		   	}
				    		   return true;  
				    	   }   
				   }); 
				  
				message2TextView.setGravity(Gravity.LEFT);
				message2TextView.setMovementMethod(LinkMovementMethod.getInstance());
				
			}else{
				message2TextView.setVisibility(View.GONE);
			}
	}

	@Override
	public void show() {
		// The bars are hidden before the window appears, and the listener hides them again each
		// time the system shows them.
		hideBottomUIMenu();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				hideBottomUIMenu();
			}
		});
		super.show();
	}

	/**
	 * Android versions 12 to 18 get a plain visibility call, while version 19 and later get
	 * immersive sticky mode, where a swipe reveals the bars only for a short time.
	 */
	protected void hideBottomUIMenu() {
		// 隐藏虚拟按键，并且全屏
		if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower
			// api
			View v = this.getWindow().getDecorView();

			v.setSystemUiVisibility(View.GONE);

		} else if (Build.VERSION.SDK_INT >= 19) {
			// for new api versions.
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
	/**
	 * Fills the third message view from a plain string, with the same rules as setMessage0.
	 */
	public void setMessagev3(String mssage) {
		if(mssage!=null&&mssage.length()>0){
				message3TextView.setVisibility(View.VISIBLE);
				message3TextView.setText(mssage);
				
				ViewTreeObserver vto = message3TextView.getViewTreeObserver();   
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {     
				    	   @Override     
				    	   public boolean onPreDraw() {
				    		   	 if(message3TextView.getLineCount() <= 1) {
				    		   			message3TextView.setGravity(Gravity.CENTER);
				    		   	}else{
				    		   			message3TextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
				    		   	}
				    		   return true;  
				    	   }   
				   }); 
				  
				message3TextView.setGravity(Gravity.LEFT);
				message3TextView.setMovementMethod(LinkMovementMethod.getInstance());
				
			}else{
				message3TextView.setVisibility(View.GONE);
			}
	}
	/**
	 * GONE rather than INVISIBLE, so the confirm button can take the freed space.
	 */
	public void setCancelButtonShow(boolean isShow) {
		if(isShow){
			cancelBtn.setVisibility(View.VISIBLE);
		}else{
			cancelBtn.setVisibility(View.GONE);
		}
	}
	public void setTextMsgColor(String color) {
		// Unlike the button color setters, this does not catch a failed color lookup, so the
		// exception reaches the caller.
		messageTextView.setTextColor(mContext.getResources().getColor(DcResUtil.getColorId(color)));
	}
	
	public void setCancelButtonMsg(String msg) {
		cancelBtn.setText(msg);
	}

	public void setCancelButtonMsgColor(String color) {
		// Any failure of the color lookup, such as a missing resource, is printed and the button
		// keeps its current color.
		try {
			cancelBtn.setTextColor(mContext.getResources().getColor(DcResUtil.getColorId(color)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void setCommitButtonMsg(String msg) {
		commintBtn.setText(msg);

	}
	public void setCommitButtonMsgColor(String color) {
		try {
			commintBtn.setTextColor(mContext.getResources().getColor(DcResUtil.getColorId(color)));
		} catch (Exception e) {
			e.printStackTrace();
		}



	}
	/**
	 * With no listener, or a null one, a button press only dismisses the dialog.
	 */
	public void setDialogListener(GameDialogListener listener){
		this.listener=listener;
	}
	/**
	 * onclick is called for the confirm button and onCancelclick for the cancel button, each after
	 * the dialog is dismissed.
	 */
	public interface GameDialogListener {
		public void onclick();

		public void onCancelclick();
	}
	
}
