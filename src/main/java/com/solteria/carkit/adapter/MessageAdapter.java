/*
 * Shows a list of strings, one text row each, and reuses rows through a holder kept in the view
 * tag; a null list gives zero rows.
 */
package com.solteria.carkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteria.carkit.R;

import java.util.List;

/**
 * One row per release note line, for the update dialogs (UpdateDialog and MainActivity's upgrade
 * dialog).
 */
public class MessageAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	private List<String> mList;
	
	public MessageAdapter(Context context,List<String> mList) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.mList=mList;
	}

	@Override
	public int getCount() {
		// With a null list the count is zero, so getItem and getView are never asked for a row.
		if(mList==null){
			return 0;
		}
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView==null){
			holder=new ViewHolder();
			// A fresh row gets its holder built once; later binds only reset the text.
			convertView=mInflater.inflate(R.layout.update_message_item, null);
			holder.mTvMessage=convertView.findViewById(R.id.id_tv_update_message);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		
		holder.mTvMessage.setText(mList.get(position));
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView mTvMessage;
	}
	
}
