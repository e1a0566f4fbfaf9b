/*
 * Shows a bottom popup with a captcha image loaded from the server, four digit boxes and an
 * on-screen keypad. Keypad taps fill the boxes in order through inputIndex. Filling the fourth box
 * sends the four digits, the phone number and codeType to WebService.sendVerifyCode. Every
 * WebService callback reports through the popup's own handler, which updates the image, shows
 * error text, or on success sets resultCode to RESULT_OK and dismisses. The caller reads
 * getResultCode after the popup closes to learn whether the SMS code was sent.
 */
package com.torraren.bicyclexa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.torraren.bicyclexa.service.WebService;
import com.torraren.bicyclexa.service.WebService.ResultCallback;
import com.torraren.widget.VirtualKeyboardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 输入图片验证码的弹窗，校验通过后发送短信验证码
 */
public class PayPasswordPopup extends PopupWindow{

	/**
	 * Context used for inflating, for the keypad adapter and for toasts.
	 */
	private Activity activity;
	private View contentView;
	private ImageView cancelButton ;	//关闭弹窗
	private ImageView refreshButton ;	//刷新验证码
	private VirtualKeyboardView keyboard;
	private ImageView verifyImage;	// 显示验证码的图片区域
	
	/**
	 * Twelve keypad cells in grid order, each a map with a single "name" key holding the label.
	 */
	private ArrayList<Map<String, String>> keyboardData;	//软键盘的数据
	private TextView passwordBoxes[];
	private GridView keyboardGrid;
	/**
	 * Index of the last filled box: -1 when all are empty, 3 when all four hold a digit.
	 */
	private int inputIndex = -1; // 输入的第几个框
	/**
	 * Stays RESULT_CANCELED for any dismissal except the one that follows a successful
	 * sendVerifyCode.
	 */
	private int resultCode = Activity.RESULT_CANCELED;
	private int codeType;
	private String phoneNo;

	public PayPasswordPopup(Activity activity, String phoneNo, int codeType) {
		super(activity);
		this.activity = activity;
		this.phoneNo = phoneNo;
		this.codeType = codeType;
		
		contentView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.popwindow_enter_verify, null);
		keyboard = (VirtualKeyboardView)contentView.findViewById(R.id.virtualKeyboardView);
		cancelButton = (ImageView) contentView.findViewById(R.id.img_cancel);
		refreshButton = (ImageView) contentView.findViewById(R.id.btn_flushverifyimage);
		keyboardGrid = keyboard.getGridView();
		verifyImage = (ImageView) contentView.findViewById(R.id.iv_verifyimage);
		
		//初始化数据到键盘类型的数据结构
		initKeyboardData();
		// initPasswordBoxes must run before the watcher below is attached to passwordBoxes[3], and
		// keyboardGrid must already be set for initKeyboard. The first captcha image is requested
		// right away.
		initPasswordBoxes(contentView);
		initKeyboard();
		refreshVerifyImage();
		
		//事件绑定
		refreshButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				refreshVerifyImage();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.pop_add_ainm);
		setBackgroundDrawable(new ColorDrawable(0x66000000));
		
		// 监听输入框的内容，当最后一个输入框的内容发生变化时，进行验证密码的工作
		passwordBoxes[3].addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// afterTextChanged also fires when backspace clears the fourth box, so only a
				// one-character value triggers the check. Typing 1, 2, 3 and 4 builds "1234" from
				// the boxes in order.
				if(s.toString().length()==1)
				{
					String strPassword = "";
					for(int i=0;i<4;i++)
					{
						strPassword +=passwordBoxes[i].getText().toString().trim();
					}
					System.out.println("strPassword :" +strPassword);
					verifyPassword(phoneNo, strPassword, codeType);
				}
			}
		});
		// Keeps the system keyboard hidden so input comes only from the on-screen keypad.
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * The boxes stay filled after a failure; deleting and retyping the fourth digit sends the
	 * request again.
	 */
	private void verifyPassword(String phoneNo, String strPassword, int codeType){
		WebService service = WebService.getInstance();
		service.sendVerifyCode(phoneNo, strPassword, codeType, new ResultCallback() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				super.onError(errCode, errMsg);
				Message msg = handler.obtainMessage(4);
				msg.arg1 = errCode;
				msg.obj = errMsg;
				msg.sendToTarget();
			}
			
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				handler.sendEmptyMessage(5);
			}
		});
	}
	
	/**
	 * Field initializers run before the constructor body, so this handler already exists when the
	 * constructor calls refreshVerifyImage. It belongs to the thread that created the popup.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3: // 刷新验证码成功
				verifyImage.setImageBitmap((Bitmap) msg.obj);
				break;
			// Code 2 is a failed captcha image load and code 4 a failed send; both just show the
			// server's message.
			case 4: // 验证码校验失败
			case 2:
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 5: // 发送密码校验成功
				Toast.makeText(activity, "短信验证码已发送", Toast.LENGTH_SHORT).show();
				resultCode = Activity.RESULT_OK;
				dismiss();
				break;
			}
		}
	};

	/**
	 * 初始化软件盘的数据
	 */
	private void initKeyboardData() {
		keyboardData = new ArrayList<Map<String,String>>();

		// Positions 0 to 8 hold "1" to "9", position 9 a blank, position 10 "0" and position 11 a
		// blank that acts as backspace.
		for (int i = 1; i < 13; i++) {
			 Map<String,String> value = new HashMap<String,String>();
			 if(i < 10){
				value.put("name", String.valueOf(i));
			 }
			 else if(i == 10){
				value.put("name","");
			 }
			 else if(i == 11){
				value.put("name", String.valueOf(0));
			 }
			 else if(i == 12){
				value.put("name", "");
			 }
			 keyboardData.add(value);
		}	
	}
	
	/**
	 * 初始化输入密码的四个输入框
	 * @param view
	 */
	private void initPasswordBoxes(View view)
	{
		passwordBoxes = new TextView[4];
		passwordBoxes[0] = (TextView)view.findViewById(R.id.tv_pass1);
		passwordBoxes[1] = (TextView)view.findViewById(R.id.tv_pass2);
		passwordBoxes[2] = (TextView)view.findViewById(R.id.tv_pass3);
		passwordBoxes[3] = (TextView)view.findViewById(R.id.tv_pass4);
	}

	/*
	   * 初始化软键盘，绑定软件盘的数据源，绑定监听事件
	   */
	private void initKeyboard() {
		// 新建软键盘类型的适配器
		VirtualKeyboardView.KeyboardAdapter keyboardAdapter = new VirtualKeyboardView.KeyboardAdapter(activity, keyboardData);
		// 绑定数据源
		keyboardGrid.setAdapter(keyboardAdapter);
		// 绑定click监听事件
		keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Digits are positions 0 to 8 and 10, and position 9 is ignored. For example, with
				// inputIndex at -1, a tap on position 10 moves to box 0 and writes "0".
				if (position < 11 && position != 9) { // 点击0~9按钮
					// The upper bound stops at the fourth box, so extra digit taps are dropped.
					if (inputIndex >= -1 && inputIndex < 3) {//判断输入位置————要小心数组越界
						inputIndex++;
						passwordBoxes[inputIndex].setText(keyboardData.get(position).get("name"));
					}
				} else {
					if (position == 11) { // 点击退格键
						// True only when inputIndex is at least 0, so backspace on empty boxes
						// does nothing; otherwise it clears the current box and steps back one.
						if (inputIndex - 1 >= -1) {//判断是否删除完毕————要小心数组越界
							passwordBoxes[inputIndex].setText("");
							inputIndex--;
						}
					}
				}
			}
		});
	}
	
	// 刷新验证码图片
	private void refreshVerifyImage(){
		WebService service = WebService.getInstance();
		// The success result is cast to Bitmap in case 3, so getVerifyImage must deliver a Bitmap.
		service.getVerifyImage(new ResultCallback() {
			
			@Override
			public void onError(int errCode, String errMsg) {
				super.onError(errCode, errMsg);
				handler.obtainMessage(2, errMsg).sendToTarget();
			}
			
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Message msg = handler.obtainMessage(3);
				msg.obj = result;
				msg.sendToTarget();
			}
		});
	}
	
	/**
	 * Meaningful after dismissal; RESULT_OK means the SMS code request succeeded.
	 */
	public int getResultCode() {
		return resultCode;
	}
	
}
