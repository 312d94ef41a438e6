/*
 * Handles a payment request that arrives as a link. onCreate reads the order fields from the
 * link's query parameters. applyOrderInfo then posts them with getAndPayType 1 to fetch the
 * order's description and price. On success the order page is shown, and its pay button calls
 * postParameter, which posts the same fields with getAndPayType 2 to pay. Both requests answer on
 * OkHttp worker threads and switch to the UI thread to change the layout, while payCode and
 * payMessage hold the outcome that the result buttons later pass to sendPayResult. A stored user
 * token is needed first; without one, MainActivity is opened instead.
 */
package com.talbetro.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.talbetro.v2.utils.CommonUtil;
import com.talbetro.v2.utils.Constants;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TurboSDKPayActivity extends AppCompatActivity {

    public static ReactActivity mMainActivity;
    /**
     * Static, so shared by every instance; getTurboCToken dereferences it, so it must be set
     * elsewhere before that method runs.
     */
    public static ReactApplicationContext mContext;
    /**
     * Set from the stored token in onCreate before any request is built, and sent as the ctoken
     * header of both order requests.
     */
    public static String mTurboCtoken = "";
    private String mGameName;
    /**
     * Order fields filled from the link in onCreate and posted unchanged in both requests;
     * mOrderID goes out as prepayid and comes back to the caller as PAY_ORDERID.
     */
    private String mOrderID = "";
    private String mPrice = "";
    private String mDes = "";
    private String mAppID = "";     //APPID
    private String mPartnerid = ""; //PARTNERID
    private String mPackagestr = ""; //packageStr
    private String mNoncestr = "";  //NONCESTR
    private String mTimestamp = ""; //TIMESTAMP
    private String mSign = "";      //SIGN
    private String mAccountName = "";
    private String mGamePackageName = "";//游戏包名

    private String mGameOpenID = "";
    private String mUserToken = "";
    /**
     * Checked by the close button on the order page, which does nothing while this is true; being
     * static, its value is shared across instances.
     */
    private static boolean isPressed = false;
    public static String mName = "";


    /**
     * Server error text from a non-zero status, written on the network thread and later read by
     * the UI runnable that shows it.
     */
    private String errorMsg = "";
    /**
     * Outcome handed to sendPayResult by the result buttons; they read these fields at click time,
     * so the latest write wins. payCode stays -1 unless the pay response stores the server status.
     */
    private int payCode = -1;
    private String payMessage = "";
    /**
     * Created in onCreate only when the link has query parameters; otherwise it stays null.
     */
    private Handler mHandler = null;
    private AVLoadingIndicatorView avi;

    /**
     * Message code that the handler turns into a failure result with code -1.
     */
    protected static final int SEND_MESSAGE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Expects the activity to be started with a data URI; getData() returns null otherwise,
        // and toString would then throw.
        String requestData = uri.toString();

        // Null when the link has no query parameters; in that case no order request is made and no
        // layout is ever set.
        HashMap<String, String> mapData = getData(requestData);

        String token = CommonUtil.getSettingNote(this, "userinfo", "token");
        Log.i("PayTag", "ctoken present:  " + !token.equals(""));
        // With no stored token the user is sent to MainActivity and setup stops here, so no order
        // fields are read and no request is sent.
        if (token.equals("")) {
            Intent intentQiao = new Intent();
            intentQiao.setClass(TurboSDKPayActivity.this, MainActivity.class);
            startActivity(intentQiao);
            return;
        } else {
            // Must be stored before applyOrderInfo runs, because that method reads it for the
            // ctoken header.
            mTurboCtoken = token;
        }
        Log.i("PayTag", "TurboSDKPayActivity init");
        if (mapData != null) {
            // A value that the link leaves out reads as "null", the text that marks a missing one.
            mOrderID = String.valueOf(mapData.get("ORDER_ID"));
            mAppID = String.valueOf(mapData.get("APPID"));
            mPartnerid = String.valueOf(mapData.get("PARTNERID"));
            mPackagestr = String.valueOf(mapData.get("PACKAGESTR"));
            mNoncestr = String.valueOf(mapData.get("NONCESTR"));
            mTimestamp = String.valueOf(mapData.get("TIMESTAMP"));
            mSign = String.valueOf(mapData.get("SIGN"));
            // Unlike the fields above, these keep the raw value, so they stay null when the link
            // leaves them out.
            mGameOpenID = mapData.get("TURBO_OPEN_ID");
            mUserToken = mapData.get("TURBO_USER_TOKEN");
            mGamePackageName = mapData.get("PAY_GAME_PAGCAGE_NAME");
            // Starts the asynchronous order fetch; the screen gets its layout only when the
            // callback answers.
            applyOrderInfo(mOrderID, mAppID, mPartnerid, mPackagestr, mNoncestr, mTimestamp, mSign);
            // Created in onCreate, so it is bound to the UI thread's looper; a SEND_MESSAGE
            // message closes the activity with code -1 and a payment-failed message.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case SEND_MESSAGE:
                            sendPayResult(-1, "支付失败");
                            break;
                    }
                }
            };
        }
    }

    /**
     * Copies each query parameter into a map; when a name repeats, getQueryParameter keeps only
     * its first value. For the query ORDER_ID=7&APPID=a&ORDER_ID=9 the result is {ORDER_ID=7,
     * APPID=a}. Returns null rather than an empty map when there are no parameters, and onCreate
     * depends on that null check.
     */
    private HashMap<String, String> getData(String requestData) {
        Uri uri = Uri.parse(requestData);
        Set<String> names = uri.getQueryParameterNames();

        HashMap<String, String> map = null;
        if (!names.isEmpty()) {
            map = new HashMap<>();
            for (String name : names) {
                map.put(name, uri.getQueryParameter(name));
            }
        }
        return map;
    }

    /**
     * 向 JS 端发送获取 ctoken 的事件
     */
    private void getTurboCToken() {
        // Sends a getTurboCToken event with value 1 to the JS side through the React context; if
        // mContext is null this throws a NullPointerException.
        TurboSDKPayActivity.mContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("getTurboCToken", 1);
    }


    /**
     * 把支付结果返回给调用方并关闭页面
     */
    public void sendPayResult(int code, String message) {
        Log.i("PayTag", "send message");
        //创建返回数据Intent并将需要返回的参数装载到Intent对象
        Intent intent = new Intent();
        // The activity result is always RESULT_OK, so callers tell success from failure by
        // PAY_CODE: 0 is the server's success status, and -1 is used for local failures and
        // cancels.
        intent.putExtra("PAY_CODE", code);
        intent.putExtra("PAY_MESSAGE", message);
        // This is the text null when the link had no ORDER_ID.
        intent.putExtra("PAY_ORDERID", mOrderID);
        //设置返回数据
        this.setResult(RESULT_OK, intent);
        //销毁当前Activity
        finish();
    }


    /**
     * @param orderID    基本信息-->orderid
     * @param appid      基本信息-->appid
     * @param partnerId  基本信息-->partnerid
     * @param packageStr 基本信息-->packagestr
     * @param nonceStr   基本信息-->noncestr
     * @param timestamp  基本信息-->timestamp
     * @param sign       基本信息-->sign
     */
    public void applyOrderInfo(final String orderID, String appid, String partnerId, String packageStr, String nonceStr, String timestamp, String sign) {

        // A new client is built on each call; enqueue runs the request in the background, so this
        // method returns before any answer arrives.
        OkHttpClient client = new OkHttpClient();
        // getAndPayType 1 asks only for the order's details; postParameter sends the same fields
        // with 2 to pay. The values pass through String.valueOf in onCreate, so a missing one is
        // posted as the text null.
        FormBody requestBody = new FormBody.Builder()
                .add("appid", appid)
                .add("partnerid", partnerId)
                .add("prepayid", orderID)
                .add("packagestr", packageStr)
                .add("noncestr", nonceStr)
                .add("timestamp", timestamp)
                .add("sign", sign)
                .add("getAndPayType", "1")
                .build();
        Request request = new Request.Builder()
                .url(Constants.payUrl("https://srv.vendor.example/turbo/getandpayorder"))
                .addHeader("content-type", "application/json")
                .addHeader("ctoken", mTurboCtoken)
                .post(requestBody)
                .build();
        Call call = client.newCall(request);
        // Callbacks run on an OkHttp worker thread, so every view change below goes through
        // runOnUiThread.
        call.enqueue(new okhttp3.Callback() {


            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the invalid-order page. At this point payCode is still
                // -1 and payMessage still empty, so either button returns code -1 with an empty
                // message.
                Log.i("PayTag", "onFailure   222222222");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setContentView(R.layout.pay_result);
                        final TextView pay_result = findViewById(R.id.pay_result);
                        final TextView pay_result_des = findViewById(R.id.pay_result_des);
                        final Button button_yes = findViewById(R.id.button_yes);
                        final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                        pay_result.setText("获取订单详情失败");
                        pay_result_des.setText("订单无效");
                        button_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendPayResult(payCode, payMessage);
                            }
                        });

                        pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sendPayResult(payCode, payMessage);
                            }
                        });
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i("PayTag", "onResponse sssss   222222222");

                // The body can be read only once, so it is kept in responseData for both parsing
                // and logging.
                final String responseData = response.body().string();
                Log.i("PayTag", "onResponse sssss  + " + responseData);
                try {
                    JSONTokener jsonParser = new JSONTokener(responseData);
                    // A top-level value that is not an object, such as an array, fails this cast
                    // and lands in the catch below.
                    JSONObject orderPay = (JSONObject) jsonParser.nextValue();
                    int status = orderPay.getInt("status");
                    // Status 0 means the order was found; any other value is treated as an error
                    // whose text is in data.
                    if (status == 0) {
                        Log.i("PayTag", "onResponse   请求订单成功");

                        payMessage = "支付成功";
                        // data, and the resultOrder inside it, are each read as text and parsed
                        // again. Because getString turns an object into its JSON text, each may
                        // arrive either as a nested object or as a string holding JSON.
                        String json = orderPay.getString("data");
                        JSONTokener jsonResultCode = new JSONTokener(json);
                        JSONObject resultCodeJson = (JSONObject) jsonResultCode.nextValue();
                        String resultOrder = resultCodeJson.getString("resultOrder");
                        JSONTokener jsonResultOrder = new JSONTokener(resultOrder);
                        JSONObject resultOrderJson = (JSONObject) jsonResultOrder.nextValue();
                        // body becomes the order description and total_fee the price in
                        // hundredths, both shown on the order page.
                        mDes = resultOrderJson.getString("body");
                        mPrice = resultOrderJson.getString("total_fee");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("PayTag", "runOnUiThread   请求订单详情成功");
                                setContentView(R.layout.turbosdkpay_page);
                                final TextView pay_value = findViewById(R.id.pay_value);
                                final TextView pay_account = findViewById(R.id.pay_account);
                                final TextView pay_type = findViewById(R.id.pay_type);
                                final TextView pay_detail = findViewById(R.id.pay_detail);
                                // total_fee must be an integer string; it is scaled by 0.01, so
                                // 100 displays as 1.0.
                                pay_value.setText("" + (Integer.parseInt(mPrice)) * 0.01);
                                pay_account.setText("");
                                pay_detail.setText(mDes);
                                final Button button_pay = findViewById(R.id.button_pay);
                                final Button button_closed = findViewById(R.id.button_closed);
                                button_pay.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Starts the pay request; the order page stays in place
                                        // until the answer replaces the layout.
                                        postParameter();
                                    }
                                });

                                button_closed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Unless isPressed is set, closing returns code -1 with a
                                        // cancel message.
                                        if (isPressed) {
                                            return;
                                        }
                                        sendPayResult(-1, "取消支付");
                                    }
                                });
                            }
                        });
                    } else {
                        Log.i("PayTag", "onResponse   请求订单失败");

                        // On a non-zero status, data is taken as the error text and returned as
                        // the message, while payCode stays -1.
                        errorMsg = orderPay.getString("data");
                        payMessage = errorMsg;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("PayTag", "runOnUiThread   请求订单失败");
                                setContentView(R.layout.pay_result);
                                final TextView pay_result = findViewById(R.id.pay_result);
                                final TextView pay_result_des = findViewById(R.id.pay_result_des);
                                final Button button_yes = findViewById(R.id.button_yes);
                                final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                                pay_result.setText("获取订单详情失败");
                                pay_result_des.setText("订单无效");
                                button_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendPayResult(payCode, payMessage);
                                    }
                                });

                                pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendPayResult(payCode, payMessage);
                                    }
                                });
                            }
                        });
                    }
                } catch (JSONException | ClassCastException e) {
                    // Malformed or non-object JSON, or a missing status, data, resultOrder, body
                    // or total_fee key, ends here; payCode is reset to -1 so the buttons report a
                    // failure.
                    Log.i("PayTag", "onResponse   异常处理代码");

                    payCode = -1;
                    payMessage = "支付异常";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("PayTag", "runOnUiThread   异常处理代码");
                            setContentView(R.layout.pay_result);
                            final TextView pay_result = findViewById(R.id.pay_result);
                            final TextView pay_result_des = findViewById(R.id.pay_result_des);
                            final Button button_yes = findViewById(R.id.button_yes);
                            final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                            pay_result.setText("获取订单失败");
                            pay_result_des.setText("订单异常");
                            button_yes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendPayResult(payCode, payMessage);
                                }
                            });

                            pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendPayResult(payCode, payMessage);
                                }
                            });
                        }
                    });
                }
                // Reached after every parse outcome, including the caught ones.
                Log.i("PayTag", responseData);
            }
        });
    }

    /**
     * 支付
     */
    public void postParameter() {
        // Compares against the text that a missing ORDER_ID becomes in onCreate; in that case only
        // an error dialog appears and no request is sent.
        if (mOrderID.equals("null")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("错误");
            dialog.setMessage("缺少必要的参数");
            // The button only dismisses the dialog, leaving the order page open.
            dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.create().show();
        } else {

            OkHttpClient client = new OkHttpClient();
            // Same fields as the fetch in applyOrderInfo, with getAndPayType 2 to carry out the
            // payment.
            FormBody requestBody = new FormBody.Builder()
                    .add("appid", mAppID)
                    .add("partnerid", mPartnerid)
                    .add("prepayid", mOrderID)
                    .add("packagestr", mPackagestr)
                    .add("noncestr", mNoncestr)
                    .add("timestamp", mTimestamp)
                    .add("sign", mSign)
                    .add("getAndPayType", "2")
                    .build();
            Request request = new Request.Builder()
                    .url(Constants.payUrl("https://srv.vendor.example/turbo/getandpayorder"))
                    .addHeader("content-type", "application/json")
                    .addHeader("ctoken", mTurboCtoken)
                    .post(requestBody)
                    .build();
            Call call = client.newCall(request);
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only shows the exception message as a toast; the order
                    // page stays, so pay can be pressed again.
                    final String errorMessage = e.getMessage();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TurboSDKPayActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    final String responseData = response.body().string();
                    try {
                        Log.i("PayTag", "支付结果成功返回 ：" + responseData);
                        JSONTokener jsonParser = new JSONTokener(responseData);
                        JSONObject orderPay = (JSONObject) jsonParser.nextValue();
                        int status = orderPay.getInt("status");
                        // The server status becomes the code returned to the caller, so a status
                        // of 3 is passed on as PAY_CODE 3.
                        payCode = status;

                        if (status == 0) {
                            payMessage = "支付成功";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(R.layout.pay_result);
                                    final TextView pay_result = findViewById(R.id.pay_result);
                                    final TextView pay_result_des = findViewById(R.id.pay_result_des);
                                    final Button button_yes = findViewById(R.id.button_yes);
                                    final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                                    pay_result.setText("支付成功");
                                    pay_result_des.setText("支付成功");
                                    button_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sendPayResult(payCode, payMessage);
                                        }
                                    });

                                    pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sendPayResult(payCode, payMessage);
                                        }
                                    });
                                }
                            });
                        } else {
                            // data holds the failure text, which is shown on the page and returned
                            // as the message.
                            errorMsg = orderPay.getString("data");
                            payMessage = errorMsg;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(R.layout.pay_result);
                                    final TextView pay_result = findViewById(R.id.pay_result);
                                    final TextView pay_result_des = findViewById(R.id.pay_result_des);
                                    final Button button_yes = findViewById(R.id.button_yes);
                                    final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                                    pay_result.setText("支付失败");
                                    pay_result_des.setText(errorMsg);
                                    button_yes.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sendPayResult(payCode, payMessage);
                                        }
                                    });

                                    pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sendPayResult(payCode, payMessage);
                                        }
                                    });
                                }
                            });
                        }

                    } catch (JSONException | ClassCastException e) {
                        // A reply that cannot be read as expected is reported as code -1,
                        // overriding any status stored above.
                        payCode = -1;
                        payMessage = "支付异常";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setContentView(R.layout.pay_result);
                                final TextView pay_result = findViewById(R.id.pay_result);
                                final TextView pay_result_des = findViewById(R.id.pay_result_des);
                                final Button button_yes = findViewById(R.id.button_yes);
                                final Button pay_result_button_closed = findViewById(R.id.pay_result_button_closed);
                                pay_result.setText("支付失败");
                                pay_result_des.setText("支付异常");
                                button_yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendPayResult(payCode, payMessage);
                                    }
                                });

                                pay_result_button_closed.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        sendPayResult(payCode, payMessage);
                                    }
                                });
                            }
                        });
                    }

                    Log.i("PayTag", responseData);
                }
            });
        }
    }
}
