/*
 * Completes registration. It takes sequenceID and the phone number from the intent and lets the
 * user pick an avatar from the camera or gallery. On save it RSA-encrypts the password and
 * registers on a background thread. The worker posts a StatusCode to mRegisterCompleteHandler on
 * the main thread. On Success the phone number, encrypted password and login flag are saved, the
 * avatar is uploaded if one was chosen, and ViewPagerActivity opens; on Failture the save button
 * is enabled again.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.service.user.RegisterRemoteService;
import com.fenrezo.csr.util.JsonUtil;
import com.fenrezo.csr.util.ProgressDialogUtils;
import com.fenrezo.csr.util.RSAUtil;
import com.fenrezo.csr.util.SharedPreferencesUtil;
import com.fenrezo.csr.util.StatusCode;
import com.fenrezo.csr.util.Util;
import com.fenrezo.csr.util.VersionType;
import com.fenrezo.csr.widget.AlertDialogSetHead;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 设置登陆密码
 *
 */
@SuppressLint("HandlerLeak")
public class SetPasswordActivity extends Activity {
	private LinearLayout mNavigationBack;
	private ImageView mHeadImageButton;
	private Button mSaveButton;
	private EditText mPasswordEdit;
	private String phoneNumber;
	private String sequenceID;
	/**
	 * Receives the registration result from the worker thread. It is created in onCreate, before
	 * any click can start Register.
	 */
	private Handler mRegisterCompleteHandler;
	/* 用公钥加密后的登录密码，保存供自动登录使用 */
	private String encryptPassword;
	/* 用来标识请求照相功能的activity */
	private static final int PHOTO_REQUEST_TAKEPHOTO = 1;
	/* 用来标识请求gallery的activity */
	private static final int PHOTO_REQUEST_GALLERY = 2;
	/**
	 * Points at the ZRTest folder on external storage; generateDir creates that folder if it does
	 * not exist.
	 */
	File headStoreFile;
	/**
	 * Camera output file, named from the time this activity object is constructed.
	 */
	File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	/* 拍摄或选取的头像 */
	private Bitmap photo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// Extras are optional; without them sequenceID and phoneNumber stay null.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			sequenceID = bundle.getString("sequenceID");
			phoneNumber = bundle.getString("number");
		}
		initView();
		setListener();

		headStoreFile = getDir();
		generateDir();

		mRegisterCompleteHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The progress dialog is dismissed for every status, including ones the switch
				// ignores.
				ProgressDialogUtils.dismissProgressDialog();
				switch (msg.what) {
				case StatusCode.Success:
					// These values support later automatic login; babyId is reset to empty for the
					// new account.
					SharedPreferencesUtil.putString(SetPasswordActivity.this,
							"phoneNumber", phoneNumber);
					SharedPreferencesUtil
							.putString(
									SetPasswordActivity.this,
									"password",
									encryptPassword);
					SharedPreferencesUtil.putString(SetPasswordActivity.this,
							"babyId", "");
					SharedPreferencesUtil.putBoolean(SetPasswordActivity.this,
							"isLogin", true);
					// The upload is asynchronous and starts before finish(), so its callback shows
					// its toast through the application context.
					if (photo != null)
						uploadPhoto();
					Intent intent = new Intent(SetPasswordActivity.this,
							ViewPagerActivity.class);
					startActivity(intent);
					finish();
					break;
				case StatusCode.Failture:
					// Re-enabling lets the user retry, because the click handler disabled the
					// button before starting the worker.
					mSaveButton.setEnabled(true);
					Toast.makeText(SetPasswordActivity.this, "密码设置失败",
							Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 创建文件夹
	 */
	private void generateDir() {
		String headDir = Environment.getExternalStorageDirectory() + "/ZRTest";
		File mydir = new File(headDir);
		if (!mydir.exists())
			mydir.mkdir();
	}

	/**
	 * 获得文件夹，用于存储图片
	 */
	private File getDir() {
		String headDir = Environment.getExternalStorageDirectory() + "/ZRTest";
		return new File(headDir);
	}

	/**
	 * 设置点击监听  
	 */
	private void setListener() {
		mHeadImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(SetPasswordActivity.this);
			}
		});
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only emptiness is checked here; the trimmed text is encrypted, so spaces around
				// the password are dropped.
				if (StringUtils.isEmpty(mPasswordEdit.getText().toString()
						.trim())) {
					Toast.makeText(SetPasswordActivity.this, "请设置登陆密码",
							Toast.LENGTH_LONG).show();
				} else {
					// Disabling before the thread starts prevents a second registration while the
					// first is running.
					mSaveButton.setEnabled(false);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Register(mPasswordEdit.getText().toString().trim(),
									sequenceID);
						}
					}).start();
				}
			}
		});
		mNavigationBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 页面控件初始化  
	 */
	private void initView() {
		mNavigationBack = (LinearLayout) findViewById(R.id.back_container);
		mHeadImageButton = (ImageView) findViewById(R.id.head_img_btn);
		mSaveButton = (Button) findViewById(R.id.save_setting_btn);
		mPasswordEdit = (EditText) findViewById(R.id.password);
	}

	/**
	 * 注册
	 *
	 * @param password
	 * @param sequenceID
	 */
	public void Register(String password, String sequenceID) {
		int result = StatusCode.Failture;
		InputStream pubin = getResources().openRawResource(
				R.raw.publickeystore);
		// encryptPassword is written on the worker thread and read by the handler on the main
		// thread after the message is posted.
		encryptPassword = RSAUtil.encrypt(pubin, password);
		try {
			pubin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		RegisterRemoteService registerRemoteService = new RegisterRemoteService();
		JSONObject ret = registerRemoteService.register(encryptPassword,
				sequenceID, VersionType.ANDROID, Util.getVersion(this));
		String Result = JsonUtil.opt(ret, "Status", "failed");
		// Only a Success status goes on: the session id from Content->SessionID is stored
		// globally, and loadSessionInfo supplies the final code. Any other status, including the
		// "failed" default when Status is missing, yields Failture.
		if (Result.equals("Success")) {
			Info.sessionId = JsonUtil.opt(ret, "Content->SessionID", "");
			result = LoginActivity.loadSessionInfo(Info.sessionId);
		}
		mRegisterCompleteHandler.sendEmptyMessage(result);
	}

	/**
	 * 上传头像对话框
	 *
	 * @param context
	 */
	private void showDialog(Context context) {
		AlertDialogSetHead mydialog = new AlertDialogSetHead(context) {
			@Override
			public void ItemOneClickCallBack() {
				// 调用系统照相功能，拍照
				// 指定调用相机拍照后照片的储存路径
				Intent intentCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes its image to tempFile, so onActivityResult reads that file
				// rather than the returned intent.
				intentCapture.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(tempFile));
				startActivityForResult(intentCapture, PHOTO_REQUEST_TAKEPHOTO);
			}

			@Override
			public void ItemTwoClickCallBack() {
				// 调用系统相册功能，选取头像
				Intent intentPhoto = new Intent(Intent.ACTION_PICK, null);
				intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intentPhoto, PHOTO_REQUEST_GALLERY);
			}

			@Override
			public void CancelClickCallBack() {

			}
		};
		mydialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && (requestCode == PHOTO_REQUEST_TAKEPHOTO
				|| requestCode == PHOTO_REQUEST_GALLERY)) {
			// A camera result is read from tempFile; a gallery result comes from the data URI of
			// the returned intent.
			Uri uri = requestCode == PHOTO_REQUEST_TAKEPHOTO ? Uri.fromFile(tempFile) : data.getData();
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				// The decoded bitmap is kept in photo; the Success branch uploads it only when it
				// is non-null.
				photo = BitmapFactory.decodeStream(in);
				in.close();
				mHeadImageButton.setImageBitmap(photo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 注册成功后上传头像，请求同 UserPhotoSetActivity
	 */
	private void uploadPhoto() {
		// photoParams builds the request body; on success the returned Content.Image value is
		// stored in Info.User.
		new HttpUtils().send(HttpRequest.HttpMethod.POST, "http://www.healthband.example:8033/",
				UserPhotoSetActivity.photoParams(photo), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						JSONObject json = JSONObject.fromObject(responseInfo.result);
						if ("Success".equals(json.getString("Status")))
							Info.User.setUserImage(json.getJSONObject("Content").getString("Image"));
						else
							onFailure(null, json.getString("Status"));
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Toast.makeText(getApplicationContext(), "头像上传失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * 根据系统时间、前缀、后缀产生一个文件名
	 */

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted 'IMG' is literal text, so names follow IMG_yyyyMMdd_HHmmss.jpg with the
		// current time filled in.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

}
