/*
 * Builds one shared Retrofit instance on top of an OkHttp client with logging, common headers, a
 * disk cache and timeouts, and creates service interfaces from it. The instance is built on the
 * first getInstance or createService call and reused afterwards. App.getInstance() must already be
 * usable by then, because the constructor reads its cache directory.
 */
package androidnative.network;

import androidnative.App;
import androidnative.AppConfig;
import androidnative.utils.DeviceUtils;
import androidnative.utils.UserSession;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {


    private static RetrofitClient instance = null;
    private Retrofit retrofit = null;

    private RetrofitClient() {
        //日志输出拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        //设置日志等级，不输出请求头和内容，避免访问令牌进入日志
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        //公共参数设置
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                // header() replaces rather than adds, so the session's access token overwrites any
                // access-token value a service method passes. The device id and token are read
                // again on every request.
                request = request.newBuilder()
                        .header("deviceType", "android")//设备类型
                        .header("deviceId", DeviceUtils.getDeviceId(App.getInstance()))//设备ID
                        .header("access-token",  UserSession.getAccessToken(App.getInstance()))//访问权限
                        .header("Content-Type", "application/json;charset=utf-8")// 请求内容类型
                        .header("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.5,en;q=0.3") //接收内容语言
                        .method(request.method(), request.body())
                        .build();
                return chain.proceed(request);
            }
        };

        //http缓存
        Cache cache = new Cache(new File(App.getInstance().getCacheDir() + "http"), 1024 * 1024 * 10);
        // The cache limit is 10 MiB (1024 * 1024 * 10 = 10,485,760 bytes). Logging is added before
        // the header interceptor, so it sees each request before those headers are set. Connects
        // wait up to 15 s and reads up to 20 s.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(headerInterceptor)
                .cache(cache)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl(AppConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())// Gson转换工厂
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())// RxJava适配工厂
                .client(okHttpClient)// 设置OKHttpClient
                .build();
    }

    /**
     * Creates the client on the first call and returns that same object afterwards.
     */
    public static RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Goes through getInstance, so calling this first also builds the client.
     */
    public static <T> T createService(Class<T> service) {
        return getInstance().retrofit.create(service);
    }

}
