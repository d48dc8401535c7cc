/*
 * Builds one of several pop-up dialog variants from the single hud_dialog layout, choosing the
 * section by the type code given to a constructor. Constructors only store texts and click
 * listeners in fields. No view is touched until onCreate dims the background, inflates the layout
 * and calls applyDialogContext, which shows the chosen section and fills it from those fields. In
 * the hotspot form, two text watchers share mSsid and mPassword and decide whether the right
 * button is enabled. Callers read the results back through getSSID, getPW or the public mCheckbox,
 * usually inside their click listeners.
 */
package com.cydevia.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydevia.hudcontrol.R;

public class HudDialog extends Dialog {
	
	private TextView mEditTitleView;
    private TextView mSubTitleView;
	private TextView mEditContentView;
	private TextView mEditContentView1;
	private EditText mEdContent;
	private EditText mEdContent1;
	private TextView mContentView;
	private TextView mTitleView;
	private Button mEditLeftButton;
	private Button mEditRightButton;
	private Button mLeftButton;
	private Button mRightButton;
	
	private LinearLayout mDialogLayout;
	private LinearLayout mEditDialogLayout;
	private RelativeLayout mNotiDialogLayout;

    /**
     * Selects the section that is shown. Any value other than 1 to 4 falls through to the
     * two-button layout, the same as DIALOG_TYPE_NORMAL.
     */
    private int mDialogType;
	private String mTitle;
	private String mContent;
	/**
	 * Label above the second (password) input of the hotspot form.
	 */
	private String mContent1;
	/**
	 * Initial text of the first input in the hotspot form. It also seeds mSsid, and when it is
	 * non-null, focus moves to the password field.
	 */
	private String mEditContent;
    private String mSubTitle;
	private String mLeftBtnTxt;
	private String mRightBtnTxt;
	private String mCheckTxt;

	/**
	 * Assigned only for the WIFI and NOTI_CHECK types and null for every other type, so read it
	 * only for those dialogs.
	 */
	public CheckBox mCheckbox;
	/**
	 * mSsid follows the first hotspot input. mPassword holds the last second-input value that
	 * reached 8 characters.
	 */
	public String mSsid;
	public String mPassword;    
	public Context mContext;

	private View.OnClickListener mLeftClickListener;
	private View.OnClickListener mRightClickListener;
	private View.OnClickListener mRadioListener;
    
    /**
     * Type codes passed as mDialogType; each picks one branch of applyDialogContext.
     */
    public static final int DIALOG_TYPE_NORMAL = 0;
    public static final int DIALOG_TYPE_HOTSPOT = 1;
    public static final int DIALOG_TYPE_WIFI = 2;
    public static final int DIALOG_TYPE_NOTI_CHECK = 3;
    /** text view and button*/
	public static final int DIALOG_TYPE_SINGLE_BTN = 4;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// Dims whatever lies behind the dialog; dimAmount runs from 0 to 1, where 1 is fully dark.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.hud_dialog);
		// Must follow setContentView, because applyDialogContext looks up views in the inflated
		// layout. The stored fields are read only here, so values passed to the constructor are
		// what the dialog shows.
		applyDialogContext();			
	}
	
	/**
	 * Meaningful only for the hotspot type; null when no initial text was given and nothing has
	 * been typed.
	 */
	public String getSSID(){
		return mSsid;
	}
	
	public String getPW(){
		return mPassword;
	}
	private void applyDialogContext(){
		mEditDialogLayout = (LinearLayout)findViewById(R.id.edit_dialog_layout);
		mDialogLayout = (LinearLayout)findViewById(R.id.dialog_layout);
		mNotiDialogLayout = (RelativeLayout)findViewById(R.id.noti_check_dialog_layout);
		// The one-button section is held only locally because no other method refers to it.
		LinearLayout mOneBtnDialogLayout = (LinearLayout)findViewById(R.id.onebtn_dialog_layout);
		if(mDialogType == DIALOG_TYPE_HOTSPOT){
			mEditDialogLayout.setVisibility(View.VISIBLE);	
			mEditTitleView = (TextView)findViewById(R.id.edit_txt_title);		
            mSubTitleView = (TextView)findViewById(R.id.edit_txt_sub_title);
			mEditContentView = (TextView)findViewById(R.id.edit_txt_content);
			mEdContent = (EditText)findViewById(R.id.edit_content);
			// The initial text is set before the watcher is attached, so it does not fire for it.
			// mSsid is therefore copied by hand, which lets a prefilled name count toward enabling
			// the button.
			mEdContent.setText(mEditContent);
			mSsid = mEditContent;
			mEdContent.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					mSsid = s.toString();
					if (mEdContent1.length() >= 8)
						mPassword = mEdContent1.getText().toString();
					mEditRightButton.setEnabled(s.length() >= 1 && mEdContent1.length() >= 8);
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			mEditContentView1 = (TextView)findViewById(R.id.edit_txt_content1);
			mEdContent1 = (EditText)findViewById(R.id.edit_content1);
			// Sizes the password field to about 20 em widths.
			mEdContent1.setEms(20);
			mEdContent1.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					Log.e("hud", "0000 pw length : " + s.length());
					if (s.length() >= 8 && mSsid != null && mSsid.length() >= 1){
						mPassword = s.toString();						
						mEditRightButton.setEnabled(true);
					}
					else {
						mEditRightButton.setEnabled(false);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			mEditLeftButton = (Button)findViewById(R.id.edit_btn_dialog_left);			
			mEditRightButton = (Button)findViewById(R.id.edit_btn_dialog_right);
			// Starts disabled, and only the watchers enable it. A prefilled name alone is not
			// enough until the password reaches 8 characters.
			mEditRightButton.setEnabled(false);
			mEditTitleView.setText(mTitle);
            mSubTitleView.setText(mSubTitle);
			mEditContentView.setText(mContent);
			mEditContentView1.setText(mContent1);
			mEditLeftButton.setText(mLeftBtnTxt);
			mEditRightButton.setText(mRightBtnTxt);
			// With a prefilled name, the cursor goes straight to the password field.
			if (mEditContent != null)
				mEdContent1.requestFocus();
			// Listeners are attached only when the left one is given, so a right listener on its
			// own is never attached. Unlike the default type, the right button stays visible here.
			if (mLeftClickListener != null && mRightClickListener != null){
				mEditLeftButton.setOnClickListener(mLeftClickListener);
				mEditRightButton.setOnClickListener(mRightClickListener);
			}else if (mLeftClickListener != null && mRightClickListener == null){
				mEditLeftButton.setOnClickListener(mLeftClickListener);	
			}
		}else if(mDialogType == DIALOG_TYPE_WIFI){
			// WIFI and NOTI_CHECK fill the same notification section in the same way. The checkbox
			// is exposed through mCheckbox so the caller can read its state in the click handler.
			mNotiDialogLayout.setVisibility(View.VISIBLE);	
			mContentView = (TextView)findViewById(R.id.noti_txt_content);
			mLeftButton = (Button)findViewById(R.id.noti_btn_dialog_left);
			mCheckbox = (CheckBox)findViewById(R.id.skip);
			TextView mSkipTxt = (TextView)findViewById(R.id.noti_check_txt);
			mLeftButton.setOnClickListener(mLeftClickListener);
			mContentView.setText(mContent);
			mSkipTxt.setText(mCheckTxt);
			mLeftButton.setText(mLeftBtnTxt);
		}else if(mDialogType == DIALOG_TYPE_NOTI_CHECK){
			mNotiDialogLayout.setVisibility(View.VISIBLE);	
			mContentView = (TextView)findViewById(R.id.noti_txt_content);
			mLeftButton = (Button)findViewById(R.id.noti_btn_dialog_left);
			mCheckbox = (CheckBox)findViewById(R.id.skip);
			TextView mSkipTxt = (TextView)findViewById(R.id.noti_check_txt);
			mLeftButton.setOnClickListener(mLeftClickListener);
			mContentView.setText(mContent);
			mSkipTxt.setText(mCheckTxt);
			mLeftButton.setText(mLeftBtnTxt);
		}else if (mDialogType == DIALOG_TYPE_SINGLE_BTN){
			// The centred button reuses mLeftBtnTxt and mLeftClickListener, so the left-button
			// constructor arguments drive it.
			mOneBtnDialogLayout.setVisibility(View.VISIBLE);
			TextView mOneBtnTitleTxt = (TextView)findViewById(R.id.onebtn_txt_title);
			TextView mOneBtnTv = (TextView)findViewById(R.id.onebtn_txt_content);
			Button mOneBtn = (Button)findViewById(R.id.onebtn_btn_dialog_center);
			mOneBtnTitleTxt.setText(mTitle);
			mOneBtnTv.setText(mContent);
			mOneBtn.setText(mLeftBtnTxt);
			if (mLeftClickListener != null)
				mOneBtn.setOnClickListener(mLeftClickListener);
		}else{
			// Type 0 and every unrecognised type code land here.
			mDialogLayout.setVisibility(View.VISIBLE);	
			mTitleView = (TextView)findViewById(R.id.txt_title);
			mContentView = (TextView)findViewById(R.id.txt_content);
			mLeftButton = (Button)findViewById(R.id.btn_dialog_left);
			mRightButton = (Button)findViewById(R.id.btn_dialog_right);
			mTitleView.setText(mTitle);
			mContentView.setText(mContent);
			mLeftButton.setText(mLeftBtnTxt);
			mRightButton.setText(mRightBtnTxt);
			if (mLeftClickListener != null && mRightClickListener != null){
				mLeftButton.setOnClickListener(mLeftClickListener);	
				mRightButton.setOnClickListener(mRightClickListener);
			}else if (mLeftClickListener != null && mRightClickListener == null){
				mRightButton.setVisibility(View.GONE);
				mLeftButton.setGravity(Gravity.CENTER_HORIZONTAL);
				mLeftButton.setOnClickListener(mLeftClickListener);	
			}
		}
	}
	
	/**
	 * Stores only title, content, left text and left listener, the fields read by the
	 * single-button and default layouts. Used with the default type, the right button would be
	 * hidden because no right listener is set.
	 */
	public HudDialog(Context context, int mDialogType, String title, String content, String leftBtnTxt, View.OnClickListener mLeftClickListener, int mOneBtnType){
		// A translucent theme without a title bar, so only the chosen section is drawn over the
		// dimmed screen.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.mDialogType = mDialogType;
		mTitle = title;
		mContent = content;
        this.mLeftBtnTxt = leftBtnTxt;
		this.mLeftClickListener = mLeftClickListener;
	}	

	/**
	 * For the two-button default layout, or the single-button type when the right arguments are
	 * ignored.
	 */
	public HudDialog(Context context, int mDialogType, String mTitle, String mContent, String leftBtnTxt, String rightBtnTxt, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.mTitle = mTitle;
		this.mContent = mContent;		
        this.mDialogType = mDialogType;
        this.mLeftBtnTxt = leftBtnTxt;
        this.mRightBtnTxt = rightBtnTxt;
		this.mLeftClickListener = mLeftClickListener;
		this.mRightClickListener = mRightClickListener;
	}


	/**
	 * For the hotspot form: content1 labels the first field, editContent prefills it, and
	 * editContent1 labels the second field. The sub-title stays null.
	 */
	public HudDialog(Context context, int mDialogType, String title, String content1, String editContent, String editContent1, String leftBtnTxt, String rightBtnTxt, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.mTitle = title;
		this.mContent = content1;		
		this.mDialogType = mDialogType;
		this.mEditContent = editContent;
		this.mContent1 = editContent1;
        this.mLeftBtnTxt = leftBtnTxt;
        this.mRightBtnTxt = rightBtnTxt;
		this.mLeftClickListener = mLeftClickListener;
		this.mRightClickListener = mRightClickListener;
	}

    /**
     * Same as the ten-argument hotspot form, plus a sub-title shown under the title.
     */
    public HudDialog(Context context, int mDialogType, String title, String subTitle, String content1, String editContent, String editContent1, String leftBtnTxt, String rightBtnTxt, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener){
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.mContext = context;
        this.mTitle = title;
        this.mSubTitle = subTitle;
        this.mContent = content1;
        this.mDialogType = mDialogType;
        this.mEditContent = editContent;
        this.mContent1 = editContent1;
        this.mLeftBtnTxt = leftBtnTxt;
        this.mRightBtnTxt = rightBtnTxt;
        this.mLeftClickListener = mLeftClickListener;
        this.mRightClickListener = mRightClickListener;
    }

	/**
	 * Stores the same fields as the ten-argument hotspot form.
	 */
	public HudDialog(Context context, int mDialogType, String title, String content1, String editContent, String editContent1, String leftBtnTxt, String rightBtnTxt, View.OnClickListener mLeftClickListener, View.OnClickListener mRightClickListener, View.OnClickListener mRadioListener){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;
		this.mTitle = title;
		this.mContent = content1;		
		this.mDialogType = mDialogType;
		this.mEditContent = editContent;
		this.mContent1 = editContent1;
        this.mLeftBtnTxt = leftBtnTxt;
        this.mRightBtnTxt = rightBtnTxt;
		this.mLeftClickListener = mLeftClickListener;
		this.mRightClickListener = mRightClickListener;
	}	


	/**
	 * For WIFI and NOTI_CHECK: content1 is the message and checkText labels the checkbox; no title
	 * is set.
	 */
	public HudDialog(Context context, int mDialogType, String content1, String checkText, String leftBtnTxt, View.OnClickListener mLeftClickListener){
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.mContext = context;		
		this.mContent = content1;		
		this.mDialogType = mDialogType;		
		this.mCheckTxt = checkText;
        this.mLeftBtnTxt = leftBtnTxt;
		this.mLeftClickListener = mLeftClickListener;
	}	
}
