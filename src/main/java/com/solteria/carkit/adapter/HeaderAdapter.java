/*
 * Binds each FileBean to a grid cell with its name and a time line, and to a section header
 * showing its date. getCount guards a null list, so no other method runs on it. The sticky grid
 * starts a new header wherever getHeaderId changes between neighbouring positions, so the list
 * should be ordered by section.
 */
package com.solteria.carkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteria.carkit.R;
import com.solteria.carkit.SynApplication;
import com.solteria.carkit.bean.FileBean;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import java.util.List;

/**
 * Grid adapter of the file lists: one cell per file, under a header per date section. The
 * caller's list is kept as it is, so click positions index that same list.
 */
public class HeaderAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private LayoutInflater mInflater;
    private List<FileBean> mList;

    public HeaderAdapter(Context context, List<FileBean> list) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list shows an empty grid instead of throwing.
        if (mList == null) {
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
        ViewHolder holder;
        // Recycled cells reuse the holder stored in their tag, which skips the view lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.header_adapter_item, parent, false);
            holder = new ViewHolder();
            holder.mTvName = convertView.findViewById(R.id.id_tv_file_name);
            holder.mTvTime = convertView.findViewById(R.id.id_tv_file_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileBean bean = mList.get(position);
        holder.mTvName.setText(bean.getFileName());
        // Pictures and launch files carry no time and no length.
        String time = bean.getTime() == null ? "" : bean.getTime();
        // A clip with time "10:02" and 75 seconds shows "10:02  01:15"; a length of zero or less
        // adds nothing.
        if (bean.getFileDuration() > 0) {
            time = time + "  " + SynApplication.getInstance().secToTime(bean.getFileDuration());
        }
        holder.mTvTime.setText(time);
        // When both parts are empty the line is removed, so the name is not followed by a blank
        // gap.
        holder.mTvTime.setVisibility("".equals(time) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Positions with the same section share one header.
        return mList.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.header_adapter_header, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).getDate());
        return convertView;
    }

    private static class ViewHolder {
        TextView mTvName;
        TextView mTvTime;
    }
}
