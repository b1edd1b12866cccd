/*
 * Shows, in a sticky-header grid, the list that getAfterFileList returns from the fragment tagged
 * with RecordFragment's simple name. Nothing is loaded here: initControls reads that list once per
 * view build, and a tap opens BackPlayActivity with the tapped entry's name, duration, resolution
 * and the fixed type 4.
 */
package com.solteria.carkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solteria.carkit.R;
import com.solteria.carkit.activity.BackPlayActivity;
import com.solteria.carkit.adapter.HeaderAdapter;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.view.StickyGridHeadersGridView;

import java.util.List;

public class AfterFragment extends FileBaseFragment {

	private static final String TAG = RecordLockFragment.class.getSimpleName();
	private static final boolean CODE_BUG = false;

	private List<FileBean> mDatas;
	private HeaderAdapter mHeaderAdapter;
	private Context mContext;
	protected StickyGridHeadersGridView mHeadersGridView;
	private View mView;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.file_list_fragment_base, container, false);
		initControls(mView);
		return mView;
	}

	private void initControls(View view) {
		mHeadersGridView = view.findViewById(R.id.id_Headrs_GridView);

		mHeadersGridView.setOnItemClickListener(new HeadersItemOnClick());

		// The fragment under this tag must be added and must be a RecordFragment, or this throws;
		// the returned list must be non-null because size() is read next.
		mDatas = ((RecordFragment) getFragmentManager().findFragmentByTag(RecordFragment.class.getSimpleName())).getAfterFileList();

		// An empty list leaves the grid with no adapter, so it shows no items and takes no clicks.
		if (mDatas.size() != 0) {
			mHeaderAdapter = new HeaderAdapter(mContext, mDatas);
			mHeadersGridView.setAdapter(mHeaderAdapter);
		}
	}

	class HeadersItemOnClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position is used directly as an index into mDatas, the same list the adapter was
			// given.
			Intent it = new Intent(mContext, BackPlayActivity.class);
			it.putExtra("name", mDatas.get(position).getFileName());
			it.putExtra("duration", mDatas.get(position).getFileDuration());
			it.putExtra("type", 4);
			it.putExtra("res",mDatas.get(position).getResolution());
			startActivity(it);
		}
	}

	/**
	 * Required by FileBaseFragment; here the back key has no extra effect.
	 */
	@Override
	public void onBackKey() {
	}
}
