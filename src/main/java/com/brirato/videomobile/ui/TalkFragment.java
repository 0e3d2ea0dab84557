/*
 * Shows the user's call history as a list and starts calls, record views and update prompts from
 * it. onCreate binds to XMPPService to obtain a binder, loads records from RecordDao into list,
 * and runs an UpMainTask update check at most once per DateUtils.getDate() value stored under
 * UPDATETIME. onCreateView connects list to a TalkAdapter that shares handler: a what == 0 message
 * carrying a number opens RingActivity, and tapping a row opens RecordActivity. update() reloads
 * records and installs a fresh adapter. updateHandler turns the update check's result into a
 * confirm dialog.
 */
package com.brirato.videomobile.ui;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.TalkAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.service.XMPPService;
import com.brirato.videomobile.update.UpMainTask;
import com.brirato.videomobile.update.UpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TalkFragment extends Fragment {
    private TalkAdapter adapter;
    private ListView listView;
    private String TAG = "TalkFragment";
    private MyApplication application;
    /**
     * Stays null until onServiceConnected runs, so a call started before the service connects
     * passes null to application.setBinder.
     */
    XMPPService.MyBinder binder;
    private String loadUrl;
    public SharedPreferences preferences;

    /**
     * onServiceDisconnected leaves binder untouched, so the last binder received stays in place.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Util.iofLog(TAG, "========Service connected=======", "i");
            binder = (XMPPService.MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Util.iofLog(TAG, "=========Service disconnected======", "i");

        }
    };

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message androidMessage) {
            // Only what == 0 is handled. obj's toString must give the bare number that is combined
            // with the domain below.
            if (androidMessage.what == 0) {

                String number = androidMessage.obj.toString();

                Intent intent = new Intent(TalkFragment.this.getActivity(),
                        RingActivity.class);

                application.setVideoStatus(2);
                application.setBinder(binder);
                // The RingActivity intent carries the number plus the fixed domain as a full XMPP
                // address, along with the "Calling" type.
                intent.putExtra("fromName", number + "@"
                        + "xmpp.example");

                intent.putExtra("type", "Calling");
                startActivity(intent);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Util.iofLog(TAG, "==============onCreate==========", "e");
        application = (MyApplication) getActivity().getApplication();

        Intent intentService = new Intent(TalkFragment.this.getActivity(),
                XMPPService.class);
        // BIND_AUTO_CREATE starts the service if needed. The binding belongs to the host activity
        // and is released by unbindService in onDestroy.
        TalkFragment.this.getActivity().bindService(intentService, conn,
                Context.BIND_AUTO_CREATE);

        preferences = TalkFragment.this.getActivity().getSharedPreferences(
                "VIDEOMOBILELOGIN", Context.MODE_PRIVATE);
        // Must follow the preferences assignment because it reads USERID. It must also precede
        // onCreateView, which builds the adapter from list.
        getRecordList();

        // If no UPDATETIME is stored, or the stored value differs from DateUtils.getDate(), the
        // check runs and the current value is saved first. If the stored value matches, no check
        // runs, so the prompt appears at most once per distinct date string.
        boolean isCheckUpdate = false;
        if (preferences.getString("UPDATETIME", null) != null) {
            if (!DateUtils.getDate().equals(
                    preferences.getString("UPDATETIME", ""))) {
                isCheckUpdate = true;
                preferences.edit()
                        .putString("UPDATETIME", DateUtils.getDate()).commit();
            }
        } else {
            isCheckUpdate = true;
            preferences.edit().putString("UPDATETIME", DateUtils.getDate())
                    .commit();
        }

        if (isCheckUpdate) {
            Util.iofLog(TAG, "==============isCheckUpdate==========", "e");
            String mobiIMEI = application.getMobiIMEI();
            UpMainTask updateTask = null;

            // getVersionName can throw PackageManager.NameNotFoundException, which is caught and
            // printed here.
            try {
                updateTask = new UpMainTask(TalkFragment.this.getActivity(),
                        getVersionName(), mobiIMEI, updateHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
            updateTask.execute();
        }

    }

    /**
     * Reads versionName from the PackageInfo of this app's own package, with flags 0. UpMainTask
     * receives this value.
     */
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = TalkFragment.this.getActivity()
                .getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(
                TalkFragment.this.getActivity().getPackageName(), 0);
        return packInfo.versionName;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        Util.iofLog(TAG, "==============onDestroyView==========", "e");
    }

    @Override
    public void onDestroy() {
        Util.iofLog(TAG, "==============onDestroy==========", "e");
        super.onDestroy();
        // Releases the binding made in onCreate through the same conn instance.
        TalkFragment.this.getActivity().unbindService(conn);

    }

    /**
     * Kept so update() can build a new TalkAdapter outside onCreateView.
     */
    LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.talk_fragment, null);
        listView = (ListView) view.findViewById(R.id.talklist);
        adapter = new TalkAdapter(TalkFragment.this.getActivity(), inflater,
                list, handler);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Rows are the HashMaps built by getRecordList. NUMBER holds the caller and NAME
                // the chosen display name.
                HashMap<String, String> map = (HashMap<String, String>) parent
                        .getItemAtPosition(position);
                Intent intent = new Intent(TalkFragment.this.getActivity(),
                        RecordActivity.class);
                intent.putExtra("NUMBER", map.get("NUMBER"));
                intent.putExtra("NAME", map.get("NAME"));
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Replaced by a new instance on each getRecordList call, so an existing adapter keeps the old
     * list. That is why update() installs a new adapter.
     */
    private ArrayList<Map<String, String>> list;

    private void getRecordList() {
        // When the fragment is detached there is no context for RecordDao, so list keeps its
        // previous value.
        if (TalkFragment.this.getActivity() == null) {
            Util.iofLog(TAG,
                    "==============getRecordList==========getActivity() is null",
                    "e");
            return;
        }

        list = new ArrayList<Map<String, String>>();
        Map<String, String> m = null;
        RecordDao recordDao = new RecordDao(TalkFragment.this.getActivity());
        // Records are filtered by the stored USERID, or by "" if none is stored.
        ArrayList<Map<String, String>> mList = recordDao
                .getTotalRecord(preferences.getString("USERID", ""));
        for (Map<String, String> map : mList) {
            m = new HashMap<String, String>();
            m.put("ISVIDEO", "0");
            String tempName;
            // Name precedence is a non-empty REMARK, then a non-empty NICKNAME, then CALLER. For
            // example, REMARK "" and NICKNAME "abc" give "abc". A null REMARK goes straight to
            // CALLER.
            if (map.get("REMARK") != null) {
                if (!map.get("REMARK").equals("")) {
                    tempName = map.get("REMARK");
                } else if (!map.get("NICKNAME").equals("")) {
                    tempName = map.get("NICKNAME");
                } else {
                    tempName = map.get("CALLER");
                }
            } else {
                tempName = map.get("CALLER");
            }

            m.put("NAME", tempName);
            // BEGINTIME must parse as a long, or NumberFormatException ends the loop. CONTENT gets
            // the formatted time, while TIME keeps the raw value.
            m.put("CONTENT", DateUtils.getSimpleTime(Long.parseLong(map
                    .get("BEGINTIME"))));
            m.put("TIME", map.get("BEGINTIME"));
            m.put("NUMBER", map.get("CALLER"));
            m.put("ONLINE", "0");
            // A missing portrait becomes "", so PATH is never null.
            m.put("PATH", map.get("PORTRAIT") == null ? "" : map
                    .get("PORTRAIT"));

            // A record TYPE of 1 maps to "2". Otherwise a CALLTYPE of 0 maps to "0" and any other
            // value maps to "1". For example, TYPE 0 with CALLTYPE 3 gives "1". Both fields must
            // parse as ints.
            if (1 == Integer.parseInt(map.get("TYPE"))) {
                m.put("TYPE", "2");
            } else {
                if (Integer.parseInt(map.get("CALLTYPE")) == 0) {
                    m.put("TYPE", "0");
                } else {
                    m.put("TYPE", "1");
                }
            }
            list.add(m);
        }
    }

    /**
     * Reloads list even when the view does not exist yet; the adapter is replaced only once
     * onCreateView has set listView.
     */
    public void update() {
        getRecordList();
        if (listView != null && list != null) {
            adapter = new TalkAdapter(TalkFragment.this.getActivity(),
                    inflater, list, handler);
            listView.setAdapter(adapter);
        }
    }

    /**
     * A "result" of "1" shows the update dialog, and any other value does nothing. loadUrl is
     * stored in a field so the positive button's listener can read it when clicked.
     */
    public Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message androidMessage) {
            Bundle bundle = androidMessage.getData();
            Util.iofLog(TAG,
                    "==============updateHandler====result======"
                            + bundle.getString("result"), "e");
            if (bundle.getString("result").equals("1")) {
                loadUrl = bundle.getString("loadUrl");
                AlertDialog.Builder alert = new AlertDialog.Builder(
                        TalkFragment.this.getActivity());
                alert.setTitle("检测更新").setMessage("发现新版本, 是否马上更新？")
                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent intent = new Intent();
                                intent.setClass(TalkFragment.this.getActivity(),
                                        UpdateActivity.class);
                                intent.putExtra("url", loadUrl);
                                TalkFragment.this.startActivity(intent);

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Cancelling only closes the dialog. UPDATETIME was already saved,
                                // so the prompt does not return until DateUtils.getDate() changes.
                                arg0.dismiss();
                            }
                        });
                alert.create().show();
            }
        }
    };
}
