/*
 * Declares the Retrofit endpoints of the myvot API that MyvotRepository calls, one method per
 * endpoint, each returning a Call whose JSON reply the Gson converter maps to the named response
 * model. Every path starts with a slash, so Retrofit resolves it against the host of the base URL
 * and drops any path the base URL has.
 */
package jp.co.melvolor.myvot.service;

import jp.co.melvolor.myvot.model.request.RequestActivate;
import jp.co.melvolor.myvot.model.request.RequestActivateCheck;
import jp.co.melvolor.myvot.model.request.RequestAgreement;
import jp.co.melvolor.myvot.model.request.RequestAgreementRegister;
import jp.co.melvolor.myvot.model.request.RequestAppVer;
import jp.co.melvolor.myvot.model.request.RequestBarcode;
import jp.co.melvolor.myvot.model.request.RequestMemberInfo;
import jp.co.melvolor.myvot.model.request.RequestMemberUpdate;
import jp.co.melvolor.myvot.model.request.RequestTokenIssue;
import jp.co.melvolor.myvot.model.request.RequestTokenKey;
import jp.co.melvolor.myvot.model.request.RequestTokenUpdate;
import jp.co.melvolor.myvot.model.response.Activate;
import jp.co.melvolor.myvot.model.response.ActivateCheck;
import jp.co.melvolor.myvot.model.response.Agreement;
import jp.co.melvolor.myvot.model.response.AgreementRegister;
import jp.co.melvolor.myvot.model.response.Alive;
import jp.co.melvolor.myvot.model.response.AppVer;
import jp.co.melvolor.myvot.model.response.Barcode;
import jp.co.melvolor.myvot.model.response.MemberInfo;
import jp.co.melvolor.myvot.model.response.MemberUpdate;
import jp.co.melvolor.myvot.model.response.Service;
import jp.co.melvolor.myvot.model.response.TokenIssue;
import jp.co.melvolor.myvot.model.response.TokenKey;
import jp.co.melvolor.myvot.model.response.TokenUpdate;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MyvotService {

    /**
     * The only GET; it has no body, so AuthTokenInterceptor cannot rebuild it for a retry.
     */
    @GET("/myvot/api/v1/alive")
    Call<Alive> requestAlive();

    @POST("/myvot/api/v1/service")
    Call<Service> requestService();

    @POST("/myvot/api/v1/appver")
    Call<AppVer> requestAppVer(
            @Body RequestAppVer request
    );

    @POST("/myvot/api/v1/token/key")
    Call<TokenKey> requestTokenKey(
            @Body RequestTokenKey requestBody
    );

    @POST("/myvot/api/v1/token/issue")
    Call<TokenIssue> requestTokenIssue(
            @Body RequestTokenIssue requestBody
    );

    /**
     * The same path AuthTokenInterceptor posts to directly with its own client when it refreshes a
     * token.
     */
    @POST("/myvot/api/v1/token/update")
    Call<TokenUpdate> requestTokenUpdate(
            @Body RequestTokenUpdate requestBody
    );

    @POST("/myvot/api/v1/agreement")
    Call<Agreement> requestAgreement(
            @Body RequestAgreement request
    );

    @POST("/myvot/api/v1/agreement/register")
    Call<AgreementRegister> requestAgreementRegister(
            @Body RequestAgreementRegister request
    );

    @POST("/myvot/api/v1/activate")
    Call<Activate> requestActivate(
            @Body RequestActivate request
    );

    @POST("/myvot/api/v1/activate/check")
    Call<ActivateCheck> requestActivateCheck(
            @Body RequestActivateCheck request
    );

    /**
     * Member info, member update and reader are the three requests on which MyvotRepository calls
     * updateAuthToken() before sending.
     */
    @POST("/myvot/api/v1/member/info")
    Call<MemberInfo> requestMemberInfo(
            @Body RequestMemberInfo request
    );

    @POST("/myvot/api/v1/member/update")
    Call<MemberUpdate> requestMemberUpdate(
            @Body RequestMemberUpdate request
    );

    @POST("/myvot/api/v1/reader")
    Call<Barcode> requestBarcode(
            @Body RequestBarcode request
    );

}
