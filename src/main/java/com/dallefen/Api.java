/*
 * Declares the shop's HTTP endpoints for Retrofit to turn into Call objects. GET methods put their
 * arguments in the query string, @FormUrlEncoded POSTs send them as form fields, and the avatar
 * upload sends a multipart body. Response types such as UserInfoResp, LoginResp and MoreGoodsResp
 * extend BaseResponse, so callers check isSuccess before reading data. Retrofit skips a null query
 * or field argument, which matches SignHelper leaving null values out of the signature. Calls that
 * act on the signed-in user carry a token field, and most POSTs also carry a sign field.
 */
package com.dallefen;

import com.dallefen.model.PayParam;
import com.dallefen.model.UserInfoResp;
import com.dallefen.model.base.BaseResponse;
import com.dallefen.model.resp.HomePageDataResp;
import com.dallefen.model.resp.LoginResp;
import com.dallefen.model.resp.MoreGoodsResp;
import com.dallefen.model.resp.RegisterResp;
import com.dallefen.model.resp.SignResp;
import com.dallefen.model.resp.UploadAvatarResp;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * 商城接口，返回 {code, msg, data}，code 为 "200" 表示成功
 */
public interface Api {

    /**
     * Sends no token or sign; banners, category boxes and recommended goods come back together in
     * one response.
     */
    @GET("api/index/home")
    Call<HomePageDataResp> getHomePageData();

    /**
     * goodsType is a GoodsBox id. page goes out as a string, and MoreGoodsResp reports page and
     * totalPage so the caller can tell when the last page is reached.
     */
    @GET("api/goods/list")
    Call<MoreGoodsResp> getGoodsList(@Query("goods_type") String goodsType, @Query("page") String page);

    /**
     * Returns the same paged result type as getGoodsList, filtered by keyword instead of by
     * category.
     */
    @GET("api/goods/search")
    Call<MoreGoodsResp> searchGoods(@Query("keyword") String keyword, @Query("page") String page);

    /**
     * Only the token identifies the user; unlike most POSTs here, no sign field is sent.
     */
    @FormUrlEncoded
    @POST("api/user/info")
    Call<UserInfoResp> getUserInfo(@Field("token") String token);

    @FormUrlEncoded
    @POST("api/user/sign")
    Call<SignResp> sign(@Field("token") String token);

    /**
     * Asks the server for signed WeChat Pay parameters for one order; the returned
     * PayParam.Response is what PayUtil.wxPay hands to the WeChat SDK.
     */
    @FormUrlEncoded
    @POST("api/pay/wxpay")
    Call<PayParam> getPayInfo(@Field("order_id") String orderId, @Field("money") String money,
                              @Field("gift") String gift, @Field("gift_money") String giftMoney,
                              @Field("token") String token, @Field("sign") String sign);

    /**
     * Posts a payment result data string for server-side checking; only the common code and msg
     * come back.
     */
    @FormUrlEncoded
    @POST("api/pay/unionpay_validate")
    Call<BaseResponse> upPayValidate(@Field("sign") String sign, @Field("token") String token,
                                     @Field("data") String data);

    /**
     * Password login and third-party login share this form. uid, type, nickname and avatar mirror
     * ThirdAccount's fields, and any of them passed as null is left out of the request.
     */
    @FormUrlEncoded
    @POST("api/login/login")
    Call<LoginResp> login(@Field("mobile") String mobile, @Field("password") String password,
                          @Field("sign") String sign, @Field("uid") String uid, @Field("type") String type,
                          @Field("nickname") String nickname, @Field("avatar") String avatar);

    /**
     * Logs in with only a third-party openid and type, and yields the same LoginResp token as
     * login.
     */
    @FormUrlEncoded
    @POST("api/login/thirdparty")
    Call<LoginResp> thirdpartyLogin(@Field("openid") String openid, @Field("type") String type,
                                    @Field("sign") String sign);

    /**
     * Requests the SMS code that resetPassword later submits as captcha_code.
     */
    @FormUrlEncoded
    @POST("api/sms/reset_password")
    Call<BaseResponse> getResetPwdCode(@Field("mobile") String mobile, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("api/login/reset_password")
    Call<BaseResponse> resetPassword(@Field("mobile") String mobile, @Field("password") String password,
                                     @Field("captcha_code") String captchaCode, @Field("sign") String sign);

    /**
     * Requests the SMS code that register later submits as captcha_code.
     */
    @FormUrlEncoded
    @POST("api/sms/register")
    Call<BaseResponse> getRegisterCode(@Field("mobile") String mobile, @Field("sign") String sign);

    /**
     * The result type RegisterResp is a LoginResp, so a successful registration yields a token in
     * the same way login does.
     */
    @FormUrlEncoded
    @POST("api/login/register")
    Call<RegisterResp> register(@Field("mobile") String mobile, @Field("password") String password,
                                @Field("captcha_code") String captchaCode, @Field("type") String type,
                                @Field("uid") String uid, @Field("nickname") String nickname,
                                @Field("avatar") String avatar, @Field("sign") String sign);

    @FormUrlEncoded
    @POST("api/user/change_password")
    Call<BaseResponse> changePassword(@Field("old_password") String oldPassword,
                                      @Field("new_password") String newPassword,
                                      @Field("sign") String sign, @Field("token") String token);

    /**
     * Sends the code to the new mobile number; changePhone then submits that code together with
     * the same number.
     */
    @FormUrlEncoded
    @POST("api/sms/change_phone")
    Call<BaseResponse> getCodeForChangePhone(@Field("mobile") String mobile, @Field("sign") String sign,
                                             @Field("token") String token);

    @FormUrlEncoded
    @POST("api/user/change_phone")
    Call<BaseResponse> changePhone(@Field("mobile") String mobile, @Field("captcha_code") String captchaCode,
                                   @Field("sign") String sign, @Field("token") String token);

    @FormUrlEncoded
    @POST("api/user/nickname")
    Call<BaseResponse> editNickname(@Field("token") String token, @Field("nickname") String nickname,
                                    @Field("sign") String sign);

    /**
     * Each map entry becomes a named text part, and each MultipartBody.Part in files is added as
     * it is, so the caller builds the file parts together with their names.
     */
    @Multipart
    @POST("api/user/avatar")
    Call<UploadAvatarResp> uploadAvatar(@PartMap Map<String, RequestBody> params,
                                        @Part List<MultipartBody.Part> files);
}
