/*
 * Lets a user set a new password after a reset. It reads a seqId extra from the launching intent
 * and checks the two password fields on submit. It then RSA-encrypts the password with a public
 * key from a raw resource and posts it with the seqId. The reply is matched by substring: one
 * containing Success opens LoginActivity and closes this screen, one containing Mobilecode_Invalid
 * reports an expired code, and anything else shows a generic error.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.util.RSAUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * 重置密码
 */
public class ResetPasswordActivity extends Activity {

	/**
	 * 新密码，再次输入新密码，确认提交
	 */
	private EditText pwd, repeat;
	private Button submit;
	/**
	 * 发送密码重置包，需要包含seqId
	 */
	private String seqId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		// Read once on creation; if the extra is absent, seqId stays null for the later request.
		seqId = getIntent().getStringExtra("seqId");
		
		initView();
	}
	
	private void initView() {
		pwd = (EditText) findViewById(R.id.new_password);
		repeat = (EditText) findViewById(R.id.new_password_again);
		submit = (Button) findViewById(R.id.password_set_complete_btn);
		
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Submission happens only when check() passes, so an empty or mismatched password
				// never reaches the network.
				if (check()) {
					submit2server();
				}
			}
		});
	}
	
	/**
	 * 提交服务器修改密码
	 */
	protected void submit2server() {
		HttpUtils httpPost = new HttpUtils();
		RequestParams params = new RequestParams();
		params.addBodyParameter("MSGID", "HFOTPWD");
		// The trimmed text is what gets encrypted, so leading and trailing spaces are not part of
		// the password; check() compared the same trimmed values.
		String finalPwd = getPwd(pwd.getText().toString().trim());
		params.addBodyParameter("PASSWORD", finalPwd);
		params.addBodyParameter("SEQUENCEID", seqId);
		
		httpPost.send(HttpRequest.HttpMethod.POST, 
			"http://www.server.example:8033/", params,
			new RequestCallBack<String>() {
 
			    @Override
			    public void onFailure(HttpException error, String msg) {
					Toast.makeText(ResetPasswordActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			    }
	
			    @Override
			    public void onSuccess(ResponseInfo<String> data) {
			    	String result = data.result;
			    	
			    	// Success is tested first, so a reply containing both Success and
			    	// Mobilecode_Invalid counts as success.
			    	if (result.contains("Success")) {
			    		Toast.makeText(ResetPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
			    		
			    		Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
						startActivity(intent);
						finish();
			    	} else if (result.contains("Mobilecode_Invalid")) {
			    		Toast.makeText(ResetPasswordActivity.this, "验证码过期", Toast.LENGTH_SHORT).show();
			    	} else {
			    		Toast.makeText(ResetPasswordActivity.this, "出现未知错误", Toast.LENGTH_SHORT).show();
			    	}
			    }
		});
	}
	
	/**
	 * 对用户输入的密码进行rsa加密
	 */
	private String getPwd(String pwd) {
		// The key stream is opened on each call and closed after encryption; a failed close is
		// only logged and the encrypted value is still returned.
		InputStream pubin = this.getResources().openRawResource(R.raw.publickeystore);
		String encryptPassword = RSAUtil.encrypt(pubin, pwd);
		try {
			pubin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return encryptPassword;
	}
	
	/**
	 * 检查用户输入的信息是否合法
	 */
	protected boolean check() {
		boolean flag = false;
		
		String pwdValue = pwd.getText().toString().trim();
		String repeatValue = repeat.getText().toString().trim();
		
		// Emptiness is checked before equality, so two empty fields report a missing password
		// rather than a mismatch. Example: " abc " and "abc" pass because both are trimmed first.
		if (StringUtils.isEmpty(pwdValue)) {
			Toast.makeText(this, "请填写新密码", Toast.LENGTH_SHORT).show();
		} else if (!pwdValue.equals(repeatValue)) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
		} else {
			flag = true;
		}
		
		return flag;
	}
}
