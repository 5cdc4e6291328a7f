/*
 * A lazily created singleton builds one OkHttpClient, with full-body logging and 10-second
 * timeouts, and one Retrofit instance that uses Jackson for JSON and resolves against baseUrl.
 * create() hands out service implementations from that Retrofit. The static helpers build
 * multipart parts and text bodies for upload methods on those services. download() skips Retrofit
 * and uses the same client directly. It enqueues the request, streams the body into a file on
 * OkHttp's worker thread, and posts every ProgressListener callback to the main-thread handler.
 */
package com.dallefen.common.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitUtil {

    /**
     * Retrofit requires the base URL to end with a slash; relative paths in service interfaces
     * resolve against it. The system property dallefen.baseUrl points the app at another server.
     */
    public static final String baseUrl = System.getProperty("dallefen.baseUrl", "https://www.demo-app.example/");

    private static final String TAG = "RetrofitUtil";

    private static final String RESPONSE_NOT_SUCCESSFUL = "服务器没有成功响应";

    private static final String RESPONSE_IS_NULL = "响应数据为null";

    private static final String PARSE_DATA_ERROR = "解析数据失败";

    /**
     * Bound to the main looper, whichever thread first loads this class; every listener callback
     * in download() is posted here.
     */
    private static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Only assigned inside the synchronized getInstance(), so reads and writes are guarded by the
     * class lock.
     */
    private static RetrofitUtil retrofitUtil;

    /**
     * Synchronized so that two threads calling this first at the same time cannot each build a
     * separate client and connection pool.
     */
    public static synchronized RetrofitUtil getInstance() {
        if (retrofitUtil == null)//需要new实例的时候，创建RetrofitUtil实例
            retrofitUtil = new RetrofitUtil();
        return retrofitUtil;
    }

    /**
     * 为了省去重复写，这里写个create方法，避免每次更换请求接口都重复写Retrofit变量
     * 获取到Retrofit对象，也可以通过getRetrofit方法获得，Retrofit和OkHttpClient对象创建时传参数可以看构造方法
     *
     * @param clazz 请求接口的类
     * @param <T>   返回接口类型
     * @return 请求接口的实现
     */
    public <T> T create(Class<T> clazz) {
        // Each call returns a new proxy, but all proxies share this one Retrofit, its client and
        // its converter.
        return retrofit.create(clazz);
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    private Retrofit retrofit;

    private HttpLoggingInterceptor loggingInterceptor;

    private ObjectMapper objectMapper = null;

    /**
     * Shared by the Retrofit instance and download(), so both use the same logging interceptor,
     * timeouts and connection pool.
     */
    private final OkHttpClient client;

    private RetrofitUtil() {
        objectMapper = new ObjectMapper(new JsonFactory());
        // Map entries with null values are left out when writing JSON.
        objectMapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
        // Response fields with no matching Java property are ignored instead of failing the parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Objects with no serializable properties are written as {} instead of throwing.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        /**
         * 自定义Logger，把OkHttp的日志按每段3000个字符分段，以Error级别完整输出
         */
        loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                // Android's log truncates very long entries, so the message is cut into
                // 3000-character chunks. For example, 7000 characters give chunks 0–3000,
                // 3000–6000 and 6000–7000.
                message = message.trim();
                int index = 0;
                while (index < message.length()) {
                    String chunk = message.length() <= index + 3000 ? message.substring(index, message.length()) : message.substring(index, index + 3000);
                    index += chunk.length();
                    Log.e(TAG, chunk.trim());
                }
            }
        });

        // BODY logs request and response lines, headers and bodies for every call, including
        // download().
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // The read timeout limits the wait for each read, not the whole transfer. A long download
        // keeps going as long as data keeps arriving within 10 seconds.
        client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(RetrofitUtil.baseUrl)
                .client(client)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();
    }

    /**
     * 构建multipart请求体，依然在于封装多图片发送，直接调用，把文件的key，图片的地址数组和MediaType直接传进来即可
     * @param partsName 请求体key
     * @param mPath 图片地址数组
     * @param mediaType 上传类型
     * @return 封装好的请求体
     */
    public static List<MultipartBody.Part> files2Parts(String partsName, String[] mPath, MediaType mediaType) {
        // The list is sized to the path count; a null array gives an empty, modifiable list.
        List<MultipartBody.Part> parts = new ArrayList<>(mPath == null ? 0 : mPath.length);
        if (mPath == null) {
            return parts;
        }
        for (String path : mPath) {
            // Every path becomes one part under the same partsName key, with the file's last name
            // segment as the upload filename. The file is read only when the request is written.
            File file = new File(path);
            // 根据类型及File对象创建请求体
            RequestBody requestBody = RequestBody.create(mediaType, file);
            // 将请求体封装为MultipartBody独有Part
            MultipartBody.Part part = MultipartBody.Part.createFormData(partsName, file.getName(), requestBody);
            parts.add(part);
        }
        return parts;
    }

    /**
     * 文件转MultipartBody
     * @param partsName 请求体key
     * @param mPath 文件地址数组
     * @param mediaType 上传类型
     * @return 封装好的请求体
     */
    public static MultipartBody filesToMultipartBody(String partsName, String[] mPath, MediaType mediaType) {
        // 1.创建MultipartBody的Builder对象
        MultipartBody.Builder builder = new MultipartBody.Builder();

        // mPath must not be null here; unlike files2Parts, a null array throws at this loop.
        for (String path : mPath) {
            File file = new File(path);
            // 2.根据类型及File对象创建请求体
            RequestBody requestBody = RequestBody.create(mediaType, file);
            // 3.调用Builder对象的addFormDataPart()将请求体添加进去
            builder.addFormDataPart(partsName, file.getName(), requestBody);
        }

        // 4. 设置Builder对象的类型
        builder.setType(MultipartBody.FORM);
        // 5. 调用Builder对象的build()来创建最终请求体MultipartBody
        return builder.build();
    }

    /**
     * 设置RequestBody请求体对象，用于传参
     * @param map 传参Map
     * @param name key
     * @param text value
     * @return 传入的Map
     */
    public static Map<String, RequestBody> addParam(Map<String, RequestBody> map, String name, String text) {
        // An existing entry under the same name is replaced, and the same map is returned so calls
        // can be chained.
        map.put(name, createPartFromString(text));
        return map;
    }

    /**
     * 创建requestBody，上面addParam方法使用
     * @param descriptionString String
     * @return 请求体
     */
    private static RequestBody createPartFromString(String descriptionString) {
        // The media type is parsed from the multipart/form-data string, so each text value is sent
        // with that type on its part.
        return RequestBody.create(MediaType.parse(MultipartBody.FORM.toString()), descriptionString);
    }

    /**
     * 添加文本请求体，根据传参key来添加Part到Part集合中的指定位置。
     * @param parts Part集合
     * @param key key
     * @param value value
     * @param index 插入位置
     */
    public static void addTextPart(List<MultipartBody.Part> parts, String key, String value, int index) {
        // A null filename makes this a plain form field instead of a file part. index must lie
        // between 0 and parts.size(), or List.add throws.
        parts.add(index, MultipartBody.Part.createFormData(
                key,
                null,
                RequestBody.create(MediaType.parse("text/plain"), value)));
    }

    /**
     * 添加文本请求体，传参数用
     * @param builder MultipartBody的Builder
     * @param key key
     * @param value value
     * @return 传入的Builder
     */
    public static MultipartBody.Builder addTextPart(MultipartBody.Builder builder, String key, String value) {
        builder.addFormDataPart(
                key,
                null,
                RequestBody.create(MediaType.parse("text/plain"), value));
        return builder;
    }

    /**
     * 下载
     * @param url 下载地址
     * @return 请求的Call，创建失败时为null
     */
    public Call download(final String url, final String fileName, final String filePath, final ProgressListener progressListener) {
        Call call = null;
        try {
            // OkHttp rejects a malformed or non-HTTP url while building the Request. The catch
            // below turns that into a null call.
            Request request = new Request.Builder().tag(url).url(url).build();
            call = client.newCall(request);
        } catch (Exception e) {
            Log.d(TAG, "异步下载失败,URL:" + url, e);
        }

        // Even this early failure is posted to the handler, so the listener always runs on the
        // main thread and never inside the download() call itself.
        if (call == null) {              //创建请求失败时直接回调失败
            if (progressListener != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressListener.onComplete(false, null);
                    }
                });
            }

            return null;
        }

        // enqueue returns at once; onFailure and onResponse then run on an OkHttp dispatcher
        // thread, so all file I/O below stays off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "异步下载失败,URL:" + url, e);

                Log.e(TAG, "progressListener is not null ? --> " + progressListener);
                if (progressListener != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressListener.onComplete(false, null);
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // These are declared outside the try so the catch blocks can compute the result
                // and the finally block can close them.
                InputStream is = null;
                BufferedOutputStream bos = null;
                FileOutputStream fos = null;
                long total = -1;
                File file = null;
                try {
                    if (response == null || !response.isSuccessful()) {
                        if (progressListener != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onComplete(false, null);
                                }
                            });
                        }

                        if (response == null) {
                            Log.e(TAG, "异步下载失败,URL:" + url + " " + RESPONSE_IS_NULL);
                        } else if (!response.isSuccessful()) {
                            Log.e(TAG, "异步下载失败,URL:" + url + " " + RESPONSE_NOT_SUCCESSFUL + response.toString());
                            // An unsuccessful response still holds a connection, so it is closed
                            // before returning. The finally block also calls closeConnection,
                            // which is harmless a second time.
                            closeConnection(response);
                        }
                        return;
                    }

                    /**
                     * 从response流中取出内容写入本地，则下载完成，如果需要监听下载进度，则需要自己设定缓冲读取
                     */
                    total = response.body().contentLength();
                    is = response.body().byteStream();

                    // The mkdirs result is not checked. If the directory cannot be created,
                    // opening the stream below throws, and the catch reports the outcome.
                    File dir = new File(filePath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    // An existing file is deleted first. FileOutputStream then creates it again,
                    // so the file always starts empty.
                    file = new File(filePath + File.separator + fileName);
                    if (file.exists()) {
                        file.delete();
                    } else {
                        file.createNewFile();
                    }

                    fos = new FileOutputStream(file);   //把文件写入本地
                    bos = new BufferedOutputStream(fos);
                    // Each 1 KB read posts one progress runnable, so a 1 MB file queues about 1024
                    // callbacks on the main thread.
                    byte[] buffer = new byte[1024];
                    int len;
                    int sum = 0;
                    while ((len = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        sum += len;
                        if (progressListener != null) {
                            final long finalTotal = total;
                            // These final copies are taken on each pass, so each posted runnable
                            // reports the byte count at the moment it was posted, not the count
                            // when it finally runs.
                            final int finalSum = sum;
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressListener.onPublishProgress(finalTotal, finalSum);
                                }
                            });
                        }
                    }
                    // Flush before the length check, or bytes still in the buffer would not be
                    // counted by file.length().
                    bos.flush();
                    if (progressListener != null) {
                        // Success requires a known length that matches the bytes on disk. For
                        // example, total 5000 with file length 5000 gives true. A response of
                        // unknown length reports total -1 and gives false even when fully written.
                        final boolean realSuccess = file != null && total > 0 && file.length() == total;
                        final File finalFile = file;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onComplete(realSuccess, finalFile == null ? null : finalFile.getPath());
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e(TAG, "异步下载失败,URL:" + url + " ", e);
                    if (progressListener != null) {
                        // After a failure partway through, the file usually holds fewer than total
                        // bytes, so this reports false but still passes the partial file's path.
                        final boolean realSuccess = file != null && total > 0 && file.length() == total;
                        final File finalFile = file;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onComplete(realSuccess, finalFile == null ? null : finalFile.getPath());
                            }
                        });
                    }
                } catch (Error e) {
                    // 出现Error时也通知回调，然后继续抛出
                    if (progressListener != null) {
                        final boolean realSuccess = file != null && total > 0 && file.length() == total;
                        final File finalFile = file;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressListener.onComplete(realSuccess, finalFile == null ? null : finalFile.getPath());
                            }
                        });
                    }
                    // The listener is notified, then the Error is rethrown to the dispatcher
                    // thread.
                    throw e;
                } finally {
                    // Each close has its own try, so a failure closing one stream does not stop
                    // the other closes or the response cleanup.
                    try {
                        if (bos != null) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Runs on every path, including success, to return the connection to the
                    // client's pool.
                    closeConnection(response);
                }
            }
        });
        // The caller can cancel the download through this Call. Cancelling leads to onFailure and
        // an onComplete(false, null).
        return call;
    }

    private static void closeConnection(Response response) {
        // A response without a body is left as is. Errors while closing are ignored because this
        // only releases resources.
        if (response != null && response.body() != null) {
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

}
