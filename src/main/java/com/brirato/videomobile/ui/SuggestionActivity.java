/*
 * Collects a feedback text from the user, submits it as a Pomelo request and reports the outcome.
 * The submit click checks the trimmed input, shows a progress dialog, puts the text in the
 * "content" field of a JSON object and sends it through the shared PomeloClientManager. The
 * response callback reduces the reply to a retCode/retMsg pair and posts it to handler. handler
 * dismisses the dialog, shows the message and closes the screen only on success. The processing
 * dialog is the state shared between the click listener and handler.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends Activity {
    private MyApplication application;
    private String TAG = "SuggestionActivity";
    private EditText suggestion;
    private Button submit;
    private String tempSuggestion;
    private ProgressDialog processing;
    private LinearLayout back;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_suggestion);
        // These preferences are handed to PomeloClientManager.getInstance together with handler
        // and TAG, so they must be loaded before any submit click.
        preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
        application = (MyApplication) getApplication();

        back = (LinearLayout) findViewById(R.id.lin_back);
        suggestion = (EditText) findViewById(R.id.suggestion);
        submit = (Button) findViewById(R.id.suggestion_submit);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Trimming makes whitespace-only input count as empty: "   " becomes "", which
                // shows a toast and sends no request.
                tempSuggestion = suggestion.getText().toString().trim();

                if (tempSuggestion.equals("")) {
                    Util.ShowToast(SuggestionActivity.this, "反馈意见不能为空！");
                } else {
                    processing = ProgressDialog.show(SuggestionActivity.this,
                            "", "正在提交...", true);
                    processing.setIndeterminate(true);
                    // Back can dismiss the dialog, but nothing here cancels the request, so
                    // handler may still show a toast and finish the screen later.
                    processing.setCancelable(true);
                    processing.setCanceledOnTouchOutside(false);
                    // 封装消息体
                    JSONObject feedbackSubmitJsonObject = new JSONObject();
                    try {
                        feedbackSubmitJsonObject.put("content", tempSuggestion);

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    // 申请通道
                    String mobiIMEI = application.getMobiIMEI();
                    PomeloClientManager clientManager = PomeloClientManager
                            .getInstance(mobiIMEI, preferences, handler, TAG);
                    // The callback does no UI work itself. It only packs the result into a
                    // Message, and handleMessage does the dialog, toast and finish.
                    clientManager.requestPomelo("cuzyApi.feedback.submit",
                            feedbackSubmitJsonObject.toString(),
                            new OnDataHandler() {
                                @Override
                                public void onData(PomeloMessage.Message message) {
                                    Util.iofLog(TAG,
                                            "cuzyApi.feedback.submit请求返回===="
                                                    + message.toString(), "i");
                                    // retCode stays null if the body has no "code" or parsing
                                    // throws. "200".equals(null) is false, so retMsg keeps the
                                    // failure text.
                                    String retCode = null;
                                    String retMsg = "提交失败";
                                    try {
                                        retCode = message.getBodyJson()
                                                .getString("code");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if ("200".equals(retCode)) {
                                        retMsg = "提交成功";
                                    }
                                    Util.iofLog(TAG,
                                            "cuzyApi.feedback.submit==retMsg===="
                                                    + retMsg, "e");
                                    // The Bundle is the only payload: handleMessage reads just
                                    // "retMsg" and "retCode" and ignores what.
                                    Bundle bundle = new Bundle();
                                    Message sigMessage = new Message();
                                    bundle.putString("retCode", retCode);
                                    bundle.putString("retMsg", retMsg);
                                    sigMessage.setData(bundle);
                                    handler.sendMessage(sigMessage);
                                }
                            });
                }
            }
        });

    }

    /**
     * Created while the activity is constructed, so messages run on the main thread. The null
     * check covers a message arriving before any dialog was shown.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message androidMessage) {
            Bundle bundle = androidMessage.getData();
            if (processing != null) {
                processing.dismiss();
            }
            Util.ShowToast(SuggestionActivity.this, bundle.getString("retMsg"));

            // Only code "200" closes the screen. On failure the activity stays open with the typed
            // text, so the user can retry.
            if ("200".equals(bundle.getString("retCode"))) {
                finish();
            }

        }
    };

}
