/*
 * Shows a payment confirmation screen and submits the payment. The activity is opened with a URI
 * whose query parameters carry the amount, account, description, product, user, signature and
 * payload. onCreate parses them with getData into fields and shows them on the pay page. The pay
 * button starts postParameter, which posts the payload with identity headers through OkHttp, and
 * the JSON reply picks either a success page or a failure page. Every exit goes through
 * sendPayResult, which returns PAY_CODE and PAY_MESSAGE to the caller and finishes. isPressed
 * stops double submits and blocks closing while a request is in flight.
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

import com.talbetro.v2.utils.Constants;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TurboPayActivity extends AppCompatActivity {

    /**
     * Set on the first pay tap and cleared when a request fails or parameters are missing; while
     * it is true, both the pay and close buttons ignore taps.
     */
    private boolean isPressed = false;
    private AVLoadingIndicatorView avi;
    private String mProductID="";
    private String mCountNum="";
    private String mGamePackageName="";
    private String mGameOpenID="";
    private String mUserToken="";
    private String mGameName;
    /**
     * Written on the OkHttp thread and read in the UI runnable that shows the server's failure
     * text.
     */
    private String errorMsg="";
    private String mTurboSign="";
    private String mSendData="";
    /**
     * Fixed at "4" and sent as the ostype header.
     */
    private String mOsType="4";
    /**
     * Stays -1 until a reply is parsed; it then holds the server status, or -1 after a parse
     * error, and the result-page buttons return it.
     */
    private int payCode=-1;
    private String payMessage="";
    /**
     * The only what value mHandler acts on, and it ends the activity as a failed payment.
     */
    protected static final int SEND_MESSAGE = 0;
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // getData returns null when the URI has no query parameters; the block below is then
        // skipped, so no layout is set.
        HashMap<String, String> mapData = getData(data.toString());
        Log.i("devtag","payActivity init");
        if(mapData!=null){
            Log.i("devtag","payActivity init 1111");
            String payValue = mapData.get("PAY_VALUE");
            String payAccountName = mapData.get("PAY_ACCOUNT_NAME");
            String payAccountType = mapData.get("PAY_ACCOUNT_TYPE");
            String payDes = mapData.get("PAY_DES");
            // A value that the link leaves out reads as "null", the text that marks a missing one.
            mProductID = String.valueOf(mapData.get("PAY_PRODUCT_ID"));
            // mCountNum and mGameName are not wrapped in String.valueOf, so a missing value stays
            // null; neither one is checked before the request.
            mCountNum = mapData.get("PAY_COUNT_NUM");
            mGameOpenID=String.valueOf(mapData.get("PAY_TURBO_USER_OPEN_ID"));
            mGamePackageName=String.valueOf(mapData.get("PAY_GAME_PAGCAGE_NAME"));
            mGameName = mapData.get("PAY_GAME_NAME");
            mTurboSign=String.valueOf(mapData.get("TURBO_SIGN"));
            mSendData=String.valueOf(mapData.get("SEND_DATA"));
            mUserToken = String.valueOf(mapData.get("TURBO_USER_TOKEN"));
            this.setContentView(R.layout.pay_page);
            avi = this.findViewById(R.id.avi);
            avi.setIndicator("PacmanIndicator");
            // The loading indicator stays hidden until the pay button is tapped.
            avi.setVisibility(View.GONE);
            TextView payValueTV=this.findViewById(R.id.pay_value);
            TextView payAccountTV=this.findViewById(R.id.pay_account);
            TextView payTypeTv=this.findViewById(R.id.pay_type);
            TextView payDetailTv=this.findViewById(R.id.pay_detail);
            payValueTV.setText(payValue);
            payAccountTV.setText(payAccountName);
            payTypeTv.setText(payAccountType);
            payDetailTv.setText(payDes);
            Button payButton = findViewById(R.id.button_pay);
            Button closeButton = findViewById(R.id.button_closed);
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap sets the flag and later taps return at once, so only one
                    // request is sent at a time.
                    if(isPressed){return;}
                    isPressed=true;
                    avi.setVisibility(View.VISIBLE);
                    postParameter();
                }
            });
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing is ignored while a request is pending, so a cancel result cannot be
                    // returned before the reply decides the outcome.
                    if(isPressed){return;}
                    sendPayResult(-1,"取消支付");
                }
            });
            // Created on the main thread, so handleMessage runs on the UI thread and may finish
            // the activity.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == SEND_MESSAGE) {
                        sendPayResult(-1,"支付失败");
                    }
                }
            };

        }

    }

    /**
     * Builds a name-to-value map from the query; for example, PAY_VALUE=10&PAY_DES=abc gives
     * {PAY_VALUE=10, PAY_DES=abc}, with each value decoded and the first one kept for a repeated
     * name.
     */
    private HashMap<String,String> getData(String requestData){
        HashMap<String,String> mapRequest=null;
        Uri uri = Uri.parse(requestData);
        Set<String> args = uri.getQueryParameterNames();
        if(!args.isEmpty()){
            mapRequest = new HashMap<String, String>();
            Iterator<String> it = args.iterator();
            while(it.hasNext()) {
                String queryParameterName = it.next();
                mapRequest.put(queryParameterName, uri.getQueryParameter(queryParameterName));
            }
        }
        // Null rather than an empty map when there are no parameters; onCreate tests for exactly
        // this.
        return mapRequest;
    }

    /**
     * The result code is always RESULT_OK, and success or failure is carried by PAY_CODE: 0 for
     * server success, -1 for cancel, handler failure or parse error, and any other server status
     * as received.
     */
    public void sendPayResult(int code,String message){
        Log.i("devtag","send message");
        Intent intent = new Intent();
        intent.putExtra("PAY_CODE",code);
        intent.putExtra("PAY_MESSAGE",message);
        setResult(RESULT_OK,intent);
        finish();
    }

    public void postParameter(){
        // Compared with the text "null" because onCreate turns missing values into that string;
        // mUserToken and mSendData are wrapped the same way but are not checked here.
        if(mGameOpenID.equals("null") || mGamePackageName.equals("null")||mOsType.equals("null") || mTurboSign.equals("null")||mProductID.equals("null")){
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("错误")
                    .setMessage("缺少必要的参数")
                    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }})
                    .create();
            alertDialog.show();
            // Resetting the flag and the indicator lets the user dismiss the dialog and tap pay
            // again.
            isPressed=false;
            avi.setVisibility(View.GONE);
            return;
        }else{
            Log.i("devtag","productID: "+mProductID);
            Log.i("devtag","count: "+mCountNum);
            Log.i("devtag","gameopenid: "+mGameOpenID);
            Log.i("devtag","gamepackagename: "+mGamePackageName);
            Log.i("devtag","ostype: "+mOsType);
            Log.i("devtag","sign: "+ mTurboSign);
        }
        //构造OkHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        //构造Request对象，以POST方式提交表单

        FormBody formBody = new FormBody.Builder()
                .add("data", mSendData)
                .build();
        // The identity and signature travel as headers, while only SEND_DATA goes in the body, as
        // the form field named data.
        Request request = new Request.Builder()
                .url(Constants.payUrl("https://api.payhost.example/gameuser/purchaseproduct"))
                .addHeader("content-type", "application/json")
                .addHeader("gameopenid", mGameOpenID)
                .addHeader("gamepackagename", mGamePackageName)
                .addHeader("ostype", mOsType)
                .addHeader("sign", mTurboSign)
                .addHeader("gameToken", mUserToken)
                .post(formBody)
                .build();

        //new call调用 入队 执行异步请求并且监听返回 重写两个方法onFailure失败，OnResponse返回
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            //请求失败执行的方法
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls this on a background thread, so the message is copied to a final
                // local and the UI changes are posted with runOnUiThread.
                final String errorMessage = e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On a network failure the user stays on the pay page, with the flag
                        // cleared so they can retry or close.
                        isPressed=false;
                        avi.setVisibility(View.GONE);
                        Toast.makeText(TurboPayActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            //请求成功执行的方法
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string and logged at the end.
                String responseStr = response.body().string();
                try{
                    JSONTokener jsonTokener = new JSONTokener(responseStr);
                    JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                    // Status 0 means success and any other value is a failure; a missing status
                    // throws JSONException, which lands in the catch below.
                    payCode=jsonObject.getInt("status");
                    if(payCode==0){
                        payMessage="支付成功";
                        // The data field is parsed as a JSON object; if it is not one, the cast
                        // throws and the catch shows the error page even though status was 0.
                        String responseData = jsonObject.getString("data");
                        JSONTokener jsonTokenerTemp = new JSONTokener(responseData);
                        JSONObject jsonObjectTemp = (JSONObject) jsonTokenerTemp.nextValue();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replacing the layout drops the pay page's views, so the old pay
                                // and close listeners can no longer be tapped.
                                setContentView(R.layout.pay_result);
                                TextView payResultTitle=TurboPayActivity.this.findViewById(R.id.pay_result);
                                TextView payResultDes=TurboPayActivity.this.findViewById(R.id.pay_result_des);
                                Button payYes = findViewById(R.id.button_yes);
                                Button payClose = findViewById(R.id.pay_result_button_closed);
                                payResultTitle.setText("支付成功");
                                payResultDes.setText("支付成功");
                                payYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both result buttons return the same code and message, so
                                        // either one closes the screen with the server's outcome.
                                        sendPayResult(payCode,payMessage);
                                    }
                                });
                                payClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendPayResult(payCode,payMessage);
                                    }
                                });

                            }
                        });

                    }else{
                        // On failure the server's data text becomes both the shown description and
                        // the returned PAY_MESSAGE.
                        errorMsg =jsonObject.getString("data");
                        payMessage=errorMsg;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setContentView(R.layout.pay_result);
                                TextView payResultTitle=TurboPayActivity.this.findViewById(R.id.pay_result);
                                TextView payResultDes=TurboPayActivity.this.findViewById(R.id.pay_result_des);
                                Button payYes = findViewById(R.id.button_yes);
                                Button payClose = findViewById(R.id.pay_result_button_closed);
                                payResultTitle.setText("支付失败");
                                payResultDes.setText(errorMsg);
                                payYes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendPayResult(payCode,payMessage);
                                    }
                                });
                                payClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sendPayResult(payCode,payMessage);
                                    }
                                });

                            }
                        });
                    }
                }catch (JSONException | ClassCastException e){
                    // Covers a missing status, a reply that is not a JSON object, and a success
                    // whose data is not an object; all are returned as code -1.
                    payCode=-1;
                    payMessage="支付异常";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentView(R.layout.pay_result);
                            TextView payResultTitle=TurboPayActivity.this.findViewById(R.id.pay_result);
                            TextView payResultDes=TurboPayActivity.this.findViewById(R.id.pay_result_des);
                            Button payYes = findViewById(R.id.button_yes);
                            Button payClose = findViewById(R.id.pay_result_button_closed);
                            payResultTitle.setText("支付失败");
                            payResultDes.setText("支付异常");
                            payYes.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendPayResult(payCode,payMessage);
                                }
                            });
                            payClose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendPayResult(payCode,payMessage);
                                }
                            });

                        }
                    });
                }
                // Logged after every branch, including the parse-error path.
                Log.i("devtag",responseStr);
            }
        });
    }
}
