/*
 * Lets the user choose a profile picture from the gallery or the camera, crop it to a 300 by 300
 * square, preview it, and upload it. Tapping the picture makes a new timestamped target file and
 * opens a bottom popup whose actions call selectPic or takePic. onActivityResult sends both kinds
 * of result to startPhotoZoom, and the crop result (request 3) fills photo. submit posts photo as
 * a Base64 JPEG through uploadMethod, and a successful reply stores the returned image in
 * Info.User. tempFile is kept in the saved instance state so the camera result can still find its
 * file if the activity is recreated.
 */
package com.fenrezo.csr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.FileUtils;
import com.fenrezo.csr.util.ImgType;
import com.fenrezo.csr.util.ImgUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * 设置用户头像的界面
 */
public class UserPhotoSetActivity extends Activity {
	
	private TextView name;
	private ImageView pic;
	private PopupWindow pop;
	/**
	 * Replaced on every tap of the picture; takePic hands it to the camera as the output file, and
	 * the TAKE_PHOTO branch reads the image back from it.
	 */
	private File tempFile = null; //存储拍照后图片的去处
	
	/**
	 * Set only when a crop result arrives; submit refuses to upload while it is still null.
	 */
	private Bitmap photo = null; //获取或拍摄到的本地图片对象
	
	
	private String url;
	private BitmapUtils utils;
	private BitmapDisplayConfig displayConfig;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_photo_set);
		// 拍照期间界面被重建时，恢复照片的存放位置
		if (savedInstanceState != null)
			tempFile = (File) savedInstanceState.getSerializable("tempFile");
		
		initView();
		
		initListener();
		
		// Must run before initData, which uses utils and displayConfig to load the current avatar.
		initBitmapUtils();
		
		initData();
		
		
	}

	private void initData() {
		// The stored user image is loaded only when it is non-empty, so a new user keeps the
		// layout's default picture.
		String url = Info.User.getUserImage();
		if(StringUtils.isNotEmpty(url)) {
			utils.display(pic, url, displayConfig);
		}
		
	}

	/**
	 * 初始化网络图片工具类
	 * */
	private void initBitmapUtils() {
		// The memory cache gets one eighth of the heap limit; for example, a 64 MB limit gives an
		// 8 MB cache.
		final int cacheSize = ((int) Runtime.getRuntime().maxMemory()) / 8;
		FileUtils fileUtils = new FileUtils(this, "healthband");
		utils =  new BitmapUtils(this, fileUtils.getCacheDir(), cacheSize);
		displayConfig = new BitmapDisplayConfig();
		// The placeholder is shown while the remote image loads, and decoding is capped at the
		// screen size to limit memory use.
		displayConfig.setLoadingDrawable(getResources().getDrawable(R.drawable.shebei));
		displayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
	}

	private void initListener() {
		pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//拍照图片的存放位置
                tempFile = new File(Environment.getExternalStorageDirectory()+"/healthband",getPhotoFileName());
                //判定文件夹是否存在
                if(!tempFile.getParentFile().exists()) {
                	tempFile.getParentFile().mkdirs();
                }

				View view = View.inflate(UserPhotoSetActivity.this, R.layout.pic_select_item, null);
				pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pop.setOutsideTouchable(true);
				// PopupWindow needs a background drawable for outside touches to dismiss it.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
	}

	private void initView() {
		pic = (ImageView) findViewById(R.id.eq_pic);
	}
	
	public void selectPic(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, Constants.SELECT_PHOTO);
	}
	
	public void takePic(View v) {
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the image into tempFile, so the TAKE_PHOTO result is
		// read from that file rather than from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		startActivityForResult(intent, Constants.TAKE_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a cancelled pick, shot or crop falls through to the final
		// super call and leaves photo unchanged.
		switch(resultCode) {
		case Activity.RESULT_OK:
			switch (requestCode) {
			case Constants.SELECT_PHOTO: //从相册中返回
				startPhotoZoom(data.getData());
				if (pop != null) //界面重建后弹框已不在
					pop.dismiss();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			// Matches the request code used in startPhotoZoom.
			case 3: //裁剪处理后
				Bundle extras = data.getExtras();  
                if (extras != null) {  
                    // The bitmap is in the extras because the crop request asked for return-data.
                    photo = (Bitmap) extras.getParcelable("data");  
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();  
                    photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					pic.setImageBitmap(photo);
                }  
                super.onActivityResult(requestCode, resultCode, data);
				return;
			case Constants.TAKE_PHOTO: //拍照返回
				/* 通知媒体库扫描新拍的图片，然后进入裁剪 */
				Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				// The same file Uri goes to the media scanner and to the crop step.
				Uri uri = Uri.fromFile(tempFile);
				scanIntent.setData(uri);
				sendBroadcast(scanIntent);
				
				startPhotoZoom(uri);
				if (pop != null)
					pop.dismiss();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that onCreate can restore the camera target if the activity is destroyed while
		// the camera is open.
		outState.putSerializable("tempFile", tempFile);
	}
	
	/**
	 * 以当前系统时间为名称来命名拍摄的图片
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {  
		Date date = new Date(System.currentTimeMillis());  
	    // The quoted IMG becomes a literal prefix, followed by the date and time to the second, so
	    // two shots in the same second get the same name.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
	    return dateFormat.format(date) + ".jpg";  
	}
	/** 
     * 裁剪图片方法实现 
     *  
     * @param uri 
     */  
    private void startPhotoZoom(Uri uri) {
    	System.out.println("PATH:"+tempFile.getAbsolutePath());
    	System.out.println("URI:"+uri.toString());
    	
        // Asks for a square crop with a 1:1 aspect ratio and 300 by 300 output, returned as a
        // bitmap; the result comes back under request code 3.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");  
        // aspectX aspectY 是宽高的比例 
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        // outputX,outputY 是剪切的图片的宽高 
        intent.putExtra("outputX", 300);  
        intent.putExtra("outputY", 300);  
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 3);  
    }
	/**
	 * 拼装Http实体要提交的数据---用户头像
	 */
	@SuppressLint("DefaultLocale")
	public void submit(View view) {
		if(photo == null) {
			Toast.makeText(this, "请选择上传的图片", Toast.LENGTH_SHORT).show();
		} else {
			// Posts to the fixed server address used by the other profile screens.
			uploadMethod(photoParams(photo), "http://www.healthband.example:8033/");
		}
	}

	/**
	 * 用户头像上传请求的参数
	 */
	public static RequestParams photoParams(Bitmap photo) {
		RequestParams params = new RequestParams();
		
		// MSGID selects the server operation, and SESSIONID ties the request to the logged-in
		// session.
		params.addBodyParameter("MSGID", "HBLE_USERIMAGE");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		String imgData = ImgUtil.convertBitmap2Base64Str(photo, ImgType.JPEG);
		params.addBodyParameter("IMAGE", imgData);
		// IMAGETYPE sends the numeric code of the JPEG type, matching how IMAGE was encoded.
		params.addBodyParameter("IMAGETYPE", ImgType.JPEG.getValue() + "");
		return params;
	}
	/**
	 * 上传
	 * @param params
	 * @param uploadHost
	 */
	public void uploadMethod(RequestParams params, String uploadHost) {
		// The dialog stays up until one of the two callbacks cancels it.
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage("正在上传，请稍后...");
		pd.show();
		
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params,
				new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						pd.cancel();
						// Only Status Success reads Content.Image; saving it in Info.User lets
						// initData show the new avatar the next time this screen opens.
						JSONObject json = JSONObject.fromObject(responseInfo.result);
						String status = json.getString("Status");
						if (status.equals("Success")) {
							JSONObject jsonObject = json.getJSONObject("Content");  
							String data = jsonObject.getString("Image");
							Info.User.setUserImage(data);
							Toast.makeText(UserPhotoSetActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
						}else if (status.equals("Session_Invalid")){
							Toast.makeText(UserPhotoSetActivity.this, "会话不存在", Toast.LENGTH_SHORT).show();
						}else if (status.equals("Session_MultiLogin")){
							Toast.makeText(UserPhotoSetActivity.this, "当前账号已在其他设备登录", Toast.LENGTH_SHORT).show();
						}else {
							Toast.makeText(UserPhotoSetActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
						}
						
					}
 
					@Override
					public void onFailure(HttpException error, String msg) {
						pd.cancel();
						Toast.makeText(UserPhotoSetActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
					}
				});
	}
	
	public void cancle(View view) {
		// pop is created only when the picture is tapped, so this relies on the popup already
		// being shown.
		pop.dismiss();
	}
	
	public void back(View v) {
		finish();
	}
}
