package com.solteria.carkit.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.solteria.carkit.R;
import com.solteria.carkit.fragment.AfterFragment;
import com.solteria.carkit.fragment.FileBaseFragment;
import com.solteria.carkit.fragment.LaunchFragment;
import com.solteria.carkit.fragment.PicFragment;
import com.solteria.carkit.fragment.RecordFragment;
import com.solteria.carkit.fragment.RecordLockFragment;
import com.solteria.carkit.utils.ActivityStack;

/**
 * The camera's files in five tabs: normal clips (first; it switches the camera to playback mode),
 * locked clips, pictures, launch files and rear-camera clips. Each tab's fragment is made on its
 * first show, tagged with its class name, and kept (hidden) while another tab shows. Back goes to
 * the shown fragment's onBackKey(), then leaves the list.
 */
public class FileListActivity extends Activity implements View.OnClickListener {

    private static final int[] TAB_IDS = {
            R.id.id_tab_record, R.id.id_tab_lock, R.id.id_tab_pic, R.id.id_tab_launch, R.id.id_tab_after
    };

    /**
     * Indexed like TAB_IDS and newFragment's cases.
     */
    private FileBaseFragment[] mFragments = new FileBaseFragment[TAB_IDS.length];
    /**
     * -1 until the first tab shows, so the first showTab() hides nothing.
     */
    private int mIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        ActivityStack.getInstance().addActivity(this);
        for (int id : TAB_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        // Opens on normal clips, whose fragment switches the camera to playback mode.
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < TAB_IDS.length; i++) {
            if (TAB_IDS[i] == v.getId()) {
                showTab(i);
            }
        }
    }

    private FileBaseFragment newFragment(int index) {
        switch (index) {
            case 1:
                return new RecordLockFragment();
            case 2:
                return new PicFragment();
            case 3:
                return new LaunchFragment();
            case 4:
                return new AfterFragment();
            default:
                return new RecordFragment();
        }
    }

    private void showTab(int index) {
        // Tapping the shown tab does nothing, so its fragment is never added twice.
        if (index == mIndex) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (mIndex >= 0) {
            ft.hide(mFragments[mIndex]);
        }
        if (mFragments[index] == null) {
            mFragments[index] = newFragment(index);
            // Tagged with its class name, so each tab's fragment can be found by tag.
            ft.add(R.id.id_file_list_container, mFragments[index],
                    mFragments[index].getClass().getSimpleName());
        } else {
            ft.show(mFragments[index]);
        }
        // commit() is asynchronous: the add, show and hide take effect after this method returns.
        ft.commit();
        mIndex = index;
        for (int i = 0; i < TAB_IDS.length; i++) {
            findViewById(TAB_IDS[i]).setSelected(i == index);
        }
    }

    @Override
    public void onBackPressed() {
        // mIndex is at least 0 here, since onCreate has already shown tab 0.
        mFragments[mIndex].onBackKey();
        // The list leaves on every tab, the rear camera's too, whose onBackKey() is empty.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
