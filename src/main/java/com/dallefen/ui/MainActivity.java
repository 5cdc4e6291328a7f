/*
 * Hosts a BridgeWebView page and exposes native handlers to its JavaScript. "callPay" opens
 * PayActivity with the parsed order and keeps the JS callback under the order id.
 * onEventMainThread later answers that callback with the matching PayResult from the event bus.
 * "submitFromWeb" echoes a fixed reply, and two native-to-JS calls are posted 5 seconds after
 * setup. The chrome client tracks page progress and sends file-chooser requests to one image
 * picker, and onActivityResult passes the picker's result to whichever upload callback is pending.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallefen.R;
import com.dallefen.base.BaseActivity;
import com.dallefen.common.util.JsonUtil;
import com.dallefen.model.OrderInfo;
import com.dallefen.model.PayResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Deprecated
public class MainActivity extends BaseActivity {


  /**
   * Request code that onActivityResult checks to spot the picker's result.
   */
  private static final int CHOOSE_FILE_REQUEST_CODE = 1;
  private static final String TAG = "MainActivity";
  /**
   * Time of the previous back press. It starts at 0, so the first press can only show the toast.
   */
  private long mTouchTime;
  /**
   * A single Toast is reused so onBackPressed can cancel it when the activity exits.
   */
  private Toast toast;
  private Handler handler = new Handler();
  private BridgeWebView webView;
  private View loading;


  /**
   * Maps an order id to the JS callback waiting for that order's payment result. Each entry is
   * removed once it has been answered.
   */
  private Map<String,CallBackFunction> callBackFunctionMap = new ConcurrentHashMap<>();



  @Override protected void initUIComponent() {
    webView = findViewById(R.id.main_webView);
    loading = findViewById(R.id.loading);
    toast = Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT);
  }


  @Override protected void processLogic() {
    webView.setDefaultHandler(new DefaultHandler());

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        webView.setProgress(newProgress);
        // The loading overlay stays visible until progress reaches 100.
        if (newProgress == 100) loading.setVisibility(View.GONE);
        else loading.setVisibility(View.VISIBLE);
        super.onProgressChanged(view, newProgress);
      }

      // The openFileChooser forms with a single-Uri callback all store it in uploadFile for
      // onActivityResult, then open the picker.
      public void openFileChooser(ValueCallback<Uri> valueCallback) {
        Log.i("test", "openFileChooser 2");
        uploadFile = valueCallback;
        openFileChooseProcess();
      }

      public void openFileChooser(
          ValueCallback<Uri> valueCallback, String acceptType) {
        Log.i("test", "openFileChooser 1");
        uploadFile = valueCallback;
        openFileChooseProcess();
      }

      @Override
      public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType,
          String capture) {
        Log.i("test", "openFileChooser 3");
        uploadFile = valueCallback;
        openFileChooseProcess();
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
          WebChromeClient.FileChooserParams fileChooserParams) {
        Log.i("test", "openFileChooser 4:" + filePathCallback.toString());
        // Form with a multi-Uri callback. Returning true means the app will answer the callback
        // itself.
        uploadFiles = filePathCallback;
        openFileChooseProcess();
        return true;
      }
    });

    webView.loadUrl("https://app.example/demo.html");
    webView.registerHandler("callPay", new BridgeHandler() {

      @Override
      public void handler(String data, CallBackFunction function) {
        Intent intent = new Intent(MainActivity.this,PayActivity.class);
        OrderInfo order;
        if (!TextUtils.isEmpty(data)) {
          order = JsonUtil.json2Java(data, new TypeReference<OrderInfo>(){});
          // The order id keys the JS callback so a later PayResult with the same id can find it.
          // When data is empty, PayActivity opens without orderInfo and no callback is stored.
          callBackFunctionMap.put(order.getOrderId(),function);
          intent.putExtra("orderInfo",order);
        }
        startActivity(intent);
      }
    });


    webView.registerHandler("submitFromWeb", new BridgeHandler() {
      @Override
      public void handler(String data, CallBackFunction function) {
        Log.i(TAG, "handler = submitFromWeb, data from web = " + data);
        //接收js发送给java的消息
        showToast("收到js传过来的消息:"+data);

        //java通过在响应函数里调用CallBackFunction的onCallBack方法实现java响应js的消息
        function.onCallBack("submitFromWeb exe, response data 中文 from Java");
      }

    });


    // After 5 seconds, calls the JS handler "functionInJs" and shows its reply in a long toast.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        webView.callHandler("functionInJs", "主动传数据，来自原生", new CallBackFunction() {
          @Override
          public void onCallBack(String data) {
            showLongToast("js回传:"+data);
          }
        });
      }
    },5000);


    // Uses the same 5-second delay to call the JS handler "reloadWeb", showing its reply the same
    // way.
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        webView.callHandler("reloadWeb", "主动传数据，来自原生", new CallBackFunction() {
          @Override
          public void onCallBack(String data) {
            showLongToast("js回传:"+data);
          }
        });
      }
    },5000);



  }


  // Exits only when back is pressed twice within 800 ms
  @Override
  public void onBackPressed() {
    // A second press within 800 ms exits. For example, presses at t=1000 and t=1500 (a 500 ms gap)
    // close the activity, while a second press at t=2000 (a 1000 ms gap) only shows the toast
    // again.
    if (System.currentTimeMillis() - mTouchTime < 800L) {
      toast.cancel();
      super.onBackPressed();
    } else {
      toast.show();
    }
    // Updated on every press, so the 800 ms window is measured from the most recent press.
    mTouchTime = System.currentTimeMillis();
  }


  @Override protected int getLayoutResId() {
    return R.layout.fragment_web;
  }


  @Override protected void getExtraParams() {

  }


  @Override protected void setListener() {

  }


  @Override
  protected void onDestroy() {
    // Removes the pending delayed JS calls so they cannot run against the destroyed web view.
    handler.removeCallbacksAndMessages(null);
    if (webView!=null)
    webView.destroy();
    super.onDestroy();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(PayResult payResult){
    // Results with no stored callback are ignored. Removing the entry after answering means each
    // JS callback is answered at most once.
    CallBackFunction callBackFunction = callBackFunctionMap.get(payResult.getOrderId());
    if (callBackFunction!=null){
      callBackFunction.onCallBack(JsonUtil.java2Json(payResult));
      callBackFunctionMap.remove(payResult.getOrderId());
    }
  }



  private ValueCallback<Uri> uploadFile;
  private ValueCallback<Uri[]> uploadFiles;

  private void openFileChooseProcess() {
    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    // Limits the picker to openable content of any image type.
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("image/*");
    startActivityForResult(Intent.createChooser(i,"选择头像"),CHOOSE_FILE_REQUEST_CODE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    if (requestCode == CHOOSE_FILE_REQUEST_CODE) {
      if (resultCode == RESULT_OK) {
        if (uploadFile!=null) {
          // A missing result intent gives a null Uri.
          Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
          uploadFile.onReceiveValue(result);
          uploadFile = null;
        }
        if (uploadFiles!=null) {
          Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
          // The single picked Uri is wrapped in a one-element array, whose element is null when
          // the intent was missing.
          uploadFiles.onReceiveValue(new Uri[]{result});
          uploadFiles = null;
        }
      }
      else if (resultCode == RESULT_CANCELED) {
        // A cancelled pick answers any pending callback with null and clears it, so a later
        // chooser request starts fresh.
        if (uploadFile != null) {
          uploadFile.onReceiveValue(null);
          uploadFile = null;
        }
        if (uploadFiles!=null) {
          uploadFiles.onReceiveValue(null);
          uploadFiles = null;
        }
      }
    }

  }
}
