package androidnative.network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * 网络请求服务
 *
 */
public interface ApiService {

    /**
     * POST请求 Http Body
     */
    @POST
    rx.Observable<ResponseBody> postWithBody(@Url String url,
                                 @Header("access-token") String accessToken,
                                 @Body RequestBody body);

}
