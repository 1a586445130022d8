/*
 * Lets the user replace a target's picture. On start it finds the target's image URL in
 * Info.targetList and shows it through a cached BitmapUtils loader. Tapping the picture opens a
 * bottom popup whose actions pick a gallery image or take a photo. Both routes pass through the
 * system crop activity, whose 300x300 bitmap is stored in photo and replaces the displayed image.
 * submit sends that bitmap as a Base64 JPEG in a POST, and a successful reply writes the returned
 * URL back into the shared target list. The picture tap creates tempFile and pop, so the popup
 * actions depend on it having happened first.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.constant.Constants;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.global.Target;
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

public class EquipPicSetActivity extends Activity {
	private ImageView pic;
	private TextView name;
	private String id,eqName;
	
	private File tempFile = null;//声明一个临时文件，用于存储拍照后的照片
	private Bitmap photo = null;//设置图片最终显示的图片
	/**
	 * Popup built from pic_select_item on each picture tap; it is dismissed when a camera or
	 * gallery result comes back, or by cancle.
	 */
	private PopupWindow pop;

	
	private BitmapUtils utils;
	private String url;
	private BitmapDisplayConfig displayConfig;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equip_pic_set);
		// The target id is the key used both to find the current image in Info.targetList and to
		// update it after an upload.
		id=getIntent().getStringExtra("targetId");
		eqName=getIntent().getStringExtra("targetName");
		// initView must run before initListener, which attaches to pic, and initBitmapUtils must
		// run before initData, which uses utils and displayConfig.
		initView();
		initListener();
		
		initBitmapUtils();
		initData();
	}
	//初始化数据
	private void initData() {
		// Linear search by id where the first match wins; if none matches, url stays null and the
		// layout's default image is left in place.
		for(Target t:Info.targetList){
			if(t.getTargetId().equals(id)){
				url=t.getImage();
				break;
			}
		}
		if(StringUtils.isNotEmpty(url)){
			utils.display(pic, url, displayConfig);
		}
	}
	//初始化bitmaputils
	
	private void initBitmapUtils() {
		// The cast binds before the division, so a 268435456-byte heap limit gives 268435456 / 8 =
		// 33554432 bytes of memory cache.
		int memoryCache = (int) Runtime.getRuntime().maxMemory()/8;//默认缓存为系统内存的1/8
		FileUtils browserFile = new FileUtils(this, "photoapp");
		utils=new BitmapUtils(this, browserFile.getCacheDir(), memoryCache);
		//UI的设置
		displayConfig=new BitmapDisplayConfig();
		//设置加载时显示的图片
		displayConfig.setLoadingDrawable(this.getResources().getDrawable(R.drawable.shebei));
		//设置显示的最大尺寸，超过它时将被压缩
		 displayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
	}

	private void initListener() {
		pic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//作为文件存储图片路径
				tempFile = new File(Environment.getExternalStorageDirectory()+"/photoapp",getPhotoFileName());
				// Each tap makes a fresh timestamped file under photoapp on external storage, and
				// creates its directory if absent so the camera can write there.
				if(!tempFile.getParentFile().exists()){
					tempFile.getParentFile().mkdirs();
				}
				View contentView = View.inflate(EquipPicSetActivity.this, R.layout.pic_select_item, null);
				pop=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// A popup only dismisses on outside touches when it has a background drawable,
				// which is why an empty BitmapDrawable is set.
				pop.setOutsideTouchable(true);
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
		});
	}
	private void initView() {
		pic=(ImageView) findViewById(R.id.eq_pic);
		name=(TextView) findViewById(R.id.eq_name);
		name.setText(eqName);
	}
	public void selectPic(View v){
		Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		pickIntent.setType("image/*");
		startActivityForResult(pickIntent, Constants.SELECT_PHOTO);
	}
	public void takePic(View v){
		//点击按钮，启动照相
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); //调用android的照相机
		// The camera writes the full image to tempFile instead of returning it, so the result
		// handler builds its URI from that file rather than from the result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		startActivityForResult(intent, Constants.TAKE_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only successful results are handled; a cancelled camera, gallery or crop leaves photo
		// and the popup as they were.
		switch(resultCode){
		case RESULT_OK:
			switch(requestCode){
			case Constants.TAKE_PHOTO:
				// Asks the media scanner to index the new file so it appears in the gallery, then
				// hands the same URI to the cropper.
				Intent photIntent = new Intent(android.content.Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(tempFile);
				photIntent.setData(uri);
				sendBroadcast(photIntent);
				
				startPhotoZoom(uri);
				pop.dismiss();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			case Constants.SELECT_PHOTO:
				startPhotoZoom(data.getData());
				pop.dismiss();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			// 3 is the request code startPhotoZoom uses, so this branch is the crop result; with
			// return-data set, the bitmap arrives in the extras under data.
			case 3:
				Bundle extras = data.getExtras();
				if (extras != null) {
					// Setting photo here is the only thing that lets submit proceed.
					photo = (Bitmap) extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 80, stream);
					pic.setImageBitmap(photo);
				}
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date)+".jpg";
	}
	
	private void startPhotoZoom(Uri uri) {
		// 调用系统自带的图片剪裁功能
		System.out.println("PATH:"+tempFile.getAbsolutePath());
		System.out.println("URI:"+uri.toString());
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// return-data makes the cropper put the bitmap in the result extras, which the request
		// code 3 branch reads.
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 3);
	}

	@SuppressLint("DefaultLocale") 
	public void submit(View view){
		// photo is only set by a crop result, so nothing is sent until an image has been picked or
		// shot and then cropped.
		if(photo==null){
			Toast.makeText(this, "请选择上传的图片", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HBLE_UPDATETARGETIMAGE");
		params.addBodyParameter("SESSIONID", Info.sessionId);
		params.addBodyParameter("TARGETID", id);
		
		// The bitmap travels as a Base64 string in a form field, alongside the numeric code of the
		// JPEG type.
		String data=ImgUtil.convertBitmap2Base64Str(photo,ImgType.JPEG);
		params.addBodyParameter("IMAGE", data);
		params.addBodyParameter("IMAGETYPE", ImgType.JPEG.getValue()+"");
		uploadMethod(params,"http://www.server.example:8033/");
	}

	public void uploadMethod(RequestParams params,String uploadHost){
		// The dialog is cancelled at the start of both callbacks, on success and on failure.
		final ProgressDialog pd=new ProgressDialog(this);
		pd.setMessage("正在上传，请稍后...");
		pd.show();
		HttpUtils http=new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, uploadHost, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				pd.cancel();				
				// Expects a JSON object with a Status string; on Success, Content.Image holds the
				// stored image URL.
				JSONObject json=JSONObject.fromObject(responseInfo.result);
				String status=json.getString("Status");
				if(status.equals("Success")){
					String url=json.getJSONObject("Content").getString("Image");
					// Writing the URL into the shared target list means initData loads the new
					// picture the next time this screen opens.
					for(Target t:Info.targetList){
						if(t.getTargetId().equals(EquipPicSetActivity.this.id)){
							t.setImage(url);
							break;
						}
					}
					Toast.makeText(EquipPicSetActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				}else if(status.equals("Session_Invalid")){
					Toast.makeText(EquipPicSetActivity.this, "会话过期", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					// Both session errors broadcast an intent with the action exit and then finish
					// this screen.
					Intent i = new Intent("exit");
					sendBroadcast(i);
					finish();
				}else if(status.equals("Session_MultiLogin")){
					Toast.makeText(EquipPicSetActivity.this, "当前账号已在其他设备登录", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					Intent i = new Intent("exit");
					sendBroadcast(i);
					finish();
				}else if(status.equals("Target_Invalid")){
					Toast.makeText(EquipPicSetActivity.this, "目标不存在", Toast.LENGTH_SHORT).show();
				}else if(status.equals("Image_Error")){
					Toast.makeText(EquipPicSetActivity.this, "图片发生错误", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(EquipPicSetActivity.this, "图片类型错误", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				pd.cancel();
				Toast.makeText(EquipPicSetActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	/**
	 * Dismisses the popup, which exists only after the picture has been tapped.
	 */
	public void cancle(View view){
		pop.dismiss();
	}
	
	public void back(View v){
		finish();
	}
}
