/*
 * Shared base for file-list fragments: it turns the device's file-name strings into FileBean
 * lists, groups them into date sections, and shows a wait dialog while a subclass loads. Each
 * parser splits on '-', keeps the text of each entry before ';', sorts by descending name and
 * numbers sections by date. Section numbers come from static counters, so they keep growing across
 * instances, while each instance has its own date-to-section maps. parData also moves entries
 * whose name contains "ch1" into AfterFiles, which getAfterFileList exposes.
 */
package com.solteria.carkit.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.solteria.carkit.R;
import com.solteria.carkit.bean.FileBean;
import com.solteria.carkit.manager.UsbDeviceMgr;
import com.solteria.carkit.utils.ThreadSleepUtil;
import com.solteria.carkit.utils.WaitProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public abstract class FileBaseFragment extends Fragment {

	private static final String TAG = "FileBaseFragment";
	private static final boolean CODE_BUG = false;

	private WaitProgressDialog mWaitProgressDialog;
	/**
	 * Next section number for the main lists; it is static, so all instances and subclasses share
	 * it, and nothing here resets it.
	 */
	private static int section=1;
	/**
	 * Next section number for AfterFiles, counted apart from section.
	 */
	private static int aftersection = 1;
	private Map<String,Integer> sectionMap=new HashMap<String,Integer>();
	private Map<String,Integer> aftersectionMap=new HashMap<String,Integer>();
	/**
	 * parData appends to this list on every call, then re-sorts and re-sections the whole list
	 * each time.
	 */
	List<FileBean> AfterFiles = new ArrayList<FileBean>();

	public abstract void onBackKey();
	
	protected List<FileBean> parData(String name) {
		List<FileBean> result = new ArrayList<>();
		if (name == null || name.equals("")) {
			return result;
		}

		String[] parts = name.split("-");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !parts[i].equals("")) {
				// Each non-empty entry must contain ';', or indexOf returns -1 and substring
				// throws.
				String printName = parts[i].substring(0, parts[i].indexOf(";"));
				// Needs an attached activity; if getActivity() returns null, this throws.
				String year = getActivity().getResources().getString(R.string.common_year);
				String mouth = getActivity().getResources().getString(R.string.common_mouth);
				String day = getActivity().getResources().getString(R.string.common_day);
				// Names that contain "ch1" go to AfterFiles instead of the returned list.
				if(printName.indexOf("ch1") != -1){
					// startStamp's first 14 characters are read as a timestamp. For example,
					// "20240105103055" gives the date as 2024, 01, 05 joined with the localized
					// year, month and day words, and the time "10:30:55".
					String startStamp = printName.substring(printName.indexOf("_")+1, printName.lastIndexOf("_"));

					String endStamp = printName.substring(printName.lastIndexOf("_")+1,printName.lastIndexOf("."));
					int duration = getVideoTotalTime(printName) / 1000;

					String data = startStamp.substring(0, 4) + year + startStamp.substring(4, 6) + mouth
							+ startStamp.substring(6, 8) + day;

					String time = startStamp.substring(8, 10) + ":" + startStamp.substring(10, 12) + ":"
							+ startStamp.substring(12, 14);
					AfterFiles.add(new FileBean(printName, "",duration, data, time,0,0));
				}else {
					String startStamp = printName.substring(printName.indexOf("_")+1, printName.lastIndexOf("_"));
					String endStamp = printName.substring(printName.lastIndexOf("_")+1,printName.lastIndexOf("."));
					int duration = getVideoTotalTime(printName) / 1000;

					String data = startStamp.substring(0, 4) + year + startStamp.substring(4, 6) + mouth
							+ startStamp.substring(6, 8) + day;

					String time = startStamp.substring(8, 10) + ":" + startStamp.substring(10, 12) + ":"
							+ startStamp.substring(12, 14);
					result.add(new FileBean(printName, "",duration, data, time,0,0));
				}

			}
		}

		// Sorts by descending name, so sections are numbered in that order. For example, with
		// section at 1, the dates A, A, B get 1, 1, 2, and section ends at 3.
		Collections.sort(result, new FileBean());

		ListIterator<FileBean> it= result.listIterator();
		while(it.hasNext()){
			FileBean entry=it.next();
			String date = entry.getDate();
			if (!sectionMap.containsKey(date)) {
                entry.setSection(section);
                sectionMap.put(date,section);
                section=section+1;
			} else {
                // A date this instance has already seen keeps its number, even if it was seen in
                // an earlier call.
                entry.setSection(sectionMap.get(date));
            }

		}
		Collections.sort(AfterFiles, new FileBean());
		ListIterator<FileBean> its= AfterFiles.listIterator();
		while(its.hasNext()){
			FileBean afterEntry=its.next();
			String date = afterEntry.getDate();
			if (!aftersectionMap.containsKey(date)) {
				afterEntry.setSection(aftersection);
				aftersectionMap.put(date,aftersection);
				aftersection = aftersection + 1;
			} else {
				afterEntry.setSection(aftersectionMap.get(date));
			}
		}
		return result;
	}

	public List<FileBean> getAfterFileList(){
		return AfterFiles;
	}
	protected List<FileBean> parLaunchData(String name) {
		List<FileBean> result = new ArrayList<>();
		if (name == null || name.equals("")) {
			return result;
		}
		String[] parts = name.split("-");

		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !parts[i].equals("")) {
				String printName = parts[i].substring(0, parts[i].indexOf(";"));

				// Launch entries have no date, so all of them fall into one section.
				result.add(new FileBean(printName, "", 0, "",  "",0,UsbDeviceMgr.TYPE_LAUNCH));
			}
		}

		Collections.sort(result, new FileBean());

		ListIterator<FileBean> it= result.listIterator();
		while(it.hasNext()){
			FileBean entry=it.next();
			String date = entry.getDate();
			if (!sectionMap.containsKey(date)) {
				entry.setSection(section);
				sectionMap.put(date,section);
				section=section+1;
			} else {
				entry.setSection(sectionMap.get(date));
			}

		}
		return result;
	}


	protected ArrayList<FileBean> parPicData(String name) {
		ArrayList<FileBean> result = new ArrayList<>();

		if (name == null || name.equals("")) {
			return result;}

		String[] parts = name.split("-");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !parts[i].equals("")) {
				String printName = parts[i].substring(0, parts[i].indexOf(";"));
				// Pictures also have no date, so within one instance they share a section with any
				// other dateless entry.
				result.add(new FileBean(printName, "", 0, "",  "",0,UsbDeviceMgr.TYPE_PIC));
			}
		}

		Collections.sort(result, new FileBean());
		ListIterator<FileBean> it= result.listIterator();
		while(it.hasNext()){
			FileBean entry=it.next();
			String date = entry.getDate();
			if (!sectionMap.containsKey(date)) {
				entry.setSection(section);
				sectionMap.put(date,section);
				section=section+1;
			} else {
				entry.setSection(sectionMap.get(date));
			}

		}
		return result;
	}

	protected void startProgressDialog(Context cn) {
		// Only one dialog exists at a time: a call while one is showing does nothing.
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = WaitProgressDialog.createDialog(cn);
			mWaitProgressDialog.setMessage("");

			mWaitProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Releasing the back key runs the subclass's onBackKey; returning false leaves
					// the event unconsumed.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						onBackKey();
					}
					return false;
				}
			});
			mWaitProgressDialog.show();
		}
	}

	protected void stopProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
			// Cleared so that the next startProgressDialog builds a new dialog.
			mWaitProgressDialog = null;
		}
	}

	// Duration in ms from the start and end timestamps embedded in the file name
	private int getVideoTotalTime(String fileName) {
		// Drops any directory part up to the last '/'.
		String name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
		// The search for '_' starts at index 1. For example,
		// "ch1_20240105103055_20240105103210.mp4" gives "20240105103055_20240105103210", which
		// splits into the two stamps.
		String time = name.substring(name.indexOf('_', 1) + 1, name.indexOf("."));
		String stamps[] = time.split("_");
		// Each stamp is read as 14 digits: characters 10 and 11 are the minutes and 12 to the end
		// are the seconds; the hours are not read. In the example this gives 30:55 and 32:10.
		int minBefore = Integer.parseInt(stamps[0].substring(10, stamps[0].length() - 2));
		int secondBefore = Integer.parseInt(stamps[0].substring(12, stamps[0].length()));
		int minAfter = Integer.parseInt(stamps[1].substring(10, stamps[1].length() - 2));
		int secondAfter = Integer.parseInt(stamps[1].substring(12, stamps[1].length()));
		int minFinally = 0;
		int secondFinally = 0;
		// Borrows a minute: in the example, 10 seconds becomes 70 and minAfter becomes 31.
		if (secondAfter < secondBefore) {
			secondAfter = secondAfter + 60;
			minAfter = minAfter - 1;
		}

		// A later minute below the earlier one means the hour rolled over, so 60 minutes are
		// added.
		if (minAfter < minBefore) {
			minAfter = minAfter + 60;
		}

		minFinally = minAfter - minBefore;
		secondFinally = secondAfter - secondBefore;
		// In the example, (1 * 60 + 15) * 1000 = 75000 ms, which parData turns into 75 seconds.
		return (minFinally * 60 + secondFinally) * 1000;
	}

	/**
	 * The device's name list of a type, as getFileName(0, type) answers it. When count says there
	 * are files but the list is empty, the device may not have it ready yet: it is asked once more
	 * after 800 ms.
	 */
	protected String getFileNames(UsbDeviceMgr usbDeviceMgr, int count, int type) {
		String names = usbDeviceMgr.getFileName(0, type);
		// With a count of 0, the first answer is returned even if it is empty; null and "" are
		// treated the same.
		if (count > 0 && (names == null || names.equals(""))) {
			ThreadSleepUtil.sleep(800L);
			names = usbDeviceMgr.getFileName(0, type);
		}
		return names;
	}
}
