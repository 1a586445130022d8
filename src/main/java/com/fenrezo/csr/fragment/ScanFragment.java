/*
 * Inflates the add-device page; tapping its scanning view launches SearchResultsActivity from the
 * hosting activity.
 */
package com.fenrezo.csr.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenrezo.csr.R;
import com.fenrezo.csr.activity.SearchResultsActivity;
import com.fenrezo.csr.activity.ViewPagerActivity;

/**
 * 最后一页：添加设备。点击后打开扫描绑定页，结果回到 ViewPagerActivity.onActivityResult
 */
public class ScanFragment extends Fragment {

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment after its
	 * state is restored.
	 */
	public ScanFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.scanning_add, container, false);
		rootView.findViewById(R.id.scanning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
				// 由 Activity 发起，请求码原样回到 ViewPagerActivity
				getActivity().startActivityForResult(intent, ViewPagerActivity.SCANNIN_GREQUEST_CODE);
			}
		});
		return rootView;
	}
}
