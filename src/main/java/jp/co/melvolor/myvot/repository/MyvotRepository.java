/*
 * Gives the app one shared way into the myvot HTTP API: each public method sends one request
 * through the Retrofit proxy of MyvotService and returns a LiveData that later receives either the
 * response body or null. Every call goes through one OkHttpClient carrying LoggingInterceptor and
 * AuthTokenInterceptor, the latter refreshing the token and retrying once when a reply reports it
 * invalid. The token, agreement and member methods call the body's save method before posting it,
 * and the rest pass the body through. Nothing is cached, and each call sends a new request.
 */
package jp.co.melvolor.myvot.repository;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.TimeUnit;

import jp.co.melvolor.myvot.common.Const;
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
import jp.co.melvolor.myvot.service.AuthTokenInterceptor;
import jp.co.melvolor.myvot.service.LoggingInterceptor;
import jp.co.melvolor.myvot.service.MyvotService;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The constructor is private, so getInstance() is the only way to obtain the repository and its
 * service.
 */
public class MyvotRepository {

    /**
     * Created on the first getInstance() call and then kept in this static field for the life of
     * the process.
     */
    private static MyvotRepository myvotRepository;

    private MyvotService myvotService;
    /**
     * Built once by getOkHttpClient() and reused, so every caller of that method shares the same
     * interceptors, timeouts and connection pool.
     */
    private static OkHttpClient client;

    /**
     * Builds the Retrofit proxy once; the base URL is read from Const here, so a later change to
     * what Const.getApiServer() returns does not reach an instance that already exists.
     */
    private MyvotRepository() {
        myvotService = new Retrofit.Builder()
                .baseUrl(Const.getApiServer())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getOkHttpClient())
                .build()
                .create(MyvotService.class);
    }

    /**
     * Returns the cached client or builds it with 30-second connect, write and read timeouts.
     * Application interceptors run in the order added, so LoggingInterceptor sits outside
     * AuthTokenInterceptor and receives whatever that one returns, including the response of a
     * token retry.
     */
    public static OkHttpClient getOkHttpClient() {
        if (client != null) {
            return client;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS);
        //log
        builder.addInterceptor(new LoggingInterceptor());
        //authToken
        builder.addInterceptor(new AuthTokenInterceptor());
        client = builder.build();
        return client;
    }

    /**
     * synchronized so that two threads calling at once cannot each construct a repository with its
     * own Retrofit service.
     */
    public static synchronized MyvotRepository getInstance() {
        if (myvotRepository == null) {
            myvotRepository = new MyvotRepository();
        }
        return myvotRepository;
    }

    /**
     * Sends the alive check and returns at once with an empty LiveData; the enqueued callback
     * posts exactly one value later. Retrofit's body() is null for a non-2xx status, so observers
     * get null both for an HTTP error and for a network failure and cannot tell them apart.
     */
    public LiveData<Alive> getAlive() {
        final MutableLiveData<Alive> data = new MutableLiveData<>();

        Call<Alive> callbackCall = myvotService.requestAlive();
        callbackCall.enqueue(new Callback<Alive>() {
            @Override
            public void onResponse(Call<Alive> call, Response<Alive> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<Alive> call, Throwable t) {
                // Network errors arrive here, as does the IOException AuthTokenInterceptor throws
                // when reading the reply, refreshing or retrying fails.
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * Same pattern as getAlive. The POST carries no JSON body, so AuthTokenInterceptor cannot
     * rebuild it, and a reply reporting an invalid token reaches the observer unchanged.
     */
    public LiveData<Service> getService() {
        final MutableLiveData<Service> data = new MutableLiveData<>();

        Call<Service> callbackCall = myvotService.requestService();
        callbackCall.enqueue(new Callback<Service>() {
            @Override
            public void onResponse(Call<Service> call, Response<Service> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<Service> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * The RequestAppVer is built with its default constructor, so what the version check sends is
     * set by that class, not by the caller.
     */
    public LiveData<AppVer> getAppVer() {
        final MutableLiveData<AppVer> data = new MutableLiveData<>();

        RequestAppVer requestAppVer = new RequestAppVer();
        //バージョンチェックを行う
        Call<AppVer> callbackCall = myvotService.requestAppVer(requestAppVer);
        callbackCall.enqueue(new Callback<AppVer>() {
            @Override
            public void onResponse(Call<AppVer> call, Response<AppVer> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<AppVer> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * save() is called and has returned before postValue runs, so an observer woken by the post
     * gets a value that has already gone through save().
     */
    public LiveData<TokenKey> getTokenKey() {
        final MutableLiveData<TokenKey> data = new MutableLiveData<>();

        RequestTokenKey requestTokenKey = new RequestTokenKey();
        //署名鍵の取得を行う
        Call<TokenKey> callbackCall = myvotService.requestTokenKey(requestTokenKey);
        callbackCall.enqueue(new Callback<TokenKey>() {
            @Override
            public void onResponse(Call<TokenKey> call, Response<TokenKey> response) {
                // body() is null on an HTTP error status, and then null is posted as on failure.
                if (response != null && response.body() != null) {
                    TokenKey tokenKey = response.body();
                    //ローカルに保存
                    tokenKey.save();
                    data.postValue(tokenKey);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<TokenKey> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * Follows getTokenKey: a default RequestTokenIssue is sent, and the body must be non-null
     * because save() is called on it before posting.
     */
    public LiveData<TokenIssue> getTokenIssue() {
        final MutableLiveData<TokenIssue> data = new MutableLiveData<>();

        RequestTokenIssue requestTokenIssue = new RequestTokenIssue();
        //署名の発行を行う
        Call<TokenIssue> callbackCall = myvotService.requestTokenIssue(requestTokenIssue);
        callbackCall.enqueue(new Callback<TokenIssue>() {
            @Override
            public void onResponse(Call<TokenIssue> call, Response<TokenIssue> response) {
                // As with the other save paths, a null body on an error status posts null.
                if (response != null && response.body() != null) {
                    TokenIssue tokenIssue = response.body();
                    //ローカルに保存
                    tokenIssue.save();
                    data.postValue(tokenIssue);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<TokenIssue> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * Sends the same refresh that AuthTokenInterceptor posts on its own client, but through the
     * shared client, so if this reply itself reports an invalid token the interceptor runs its own
     * refresh and, when that succeeds, retries this call once.
     */
    public LiveData<TokenUpdate> getTokenUpdate() {
        final MutableLiveData<TokenUpdate> data = new MutableLiveData<>();

        RequestTokenUpdate requestTokenUpdate = new RequestTokenUpdate();
        //署名の更新処理を行う
        Call<TokenUpdate> callbackCall = myvotService.requestTokenUpdate(requestTokenUpdate);
        callbackCall.enqueue(new Callback<TokenUpdate>() {
            @Override
            public void onResponse(Call<TokenUpdate> call, Response<TokenUpdate> response) {
                // A non-null body is required since save() is called on it.
                if (response != null && response.body() != null) {
                    TokenUpdate tokenUpdate = response.body();
                    //ローカルに保存
                    tokenUpdate.save();
                    data.postValue(tokenUpdate);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<TokenUpdate> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    public LiveData<Agreement> getAgreement() {
        final MutableLiveData<Agreement> data = new MutableLiveData<>();

        RequestAgreement requestAgreement = new RequestAgreement();
        //約款情報を取得する
        Call<Agreement> callbackCall = myvotService.requestAgreement(requestAgreement);
        callbackCall.enqueue(new Callback<Agreement>() {
            @Override
            public void onResponse(Call<Agreement> call, Response<Agreement> response) {
                // The agreement is saved before it is posted, so a null body is posted as null.
                if (response != null && response.body() != null) {
                    Agreement agreement = response.body();
                    //ローカルに保存
                    agreement.save();
                    data.postValue(agreement);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<Agreement> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * Sends a default RequestAgreementRegister and passes the body through without saving it; null
     * on an error status or failure.
     */
    public LiveData<AgreementRegister> getAgreementRegister() {
        final MutableLiveData<AgreementRegister> data = new MutableLiveData<>();

        RequestAgreementRegister requestAgreementRegister = new RequestAgreementRegister();
        //約款登録を行う
        Call<AgreementRegister> callbackCall = myvotService.requestAgreementRegister(requestAgreementRegister);
        callbackCall.enqueue(new Callback<AgreementRegister>() {
            @Override
            public void onResponse(Call<AgreementRegister> call, Response<AgreementRegister> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<AgreementRegister> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * The email goes into RequestActivate unchanged, with no null or empty check here, and the
     * reply is passed through unsaved.
     */
    public LiveData<Activate> getActivate(final String email) {
        final MutableLiveData<Activate> data = new MutableLiveData<>();

        RequestActivate requestActivate = new RequestActivate(email);
        //番号確認コード送信を行う
        Call<Activate> callbackCall = myvotService.requestActivate(requestActivate);
        callbackCall.enqueue(new Callback<Activate>() {
            @Override
            public void onResponse(Call<Activate> call, Response<Activate> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<Activate> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * email and passCode go into RequestActivateCheck unchanged, and the reply is posted without
     * being saved, so persisting anything after a successful check is left to the observer.
     */
    public LiveData<ActivateCheck> getActivateCheck(final String email,
                                                    final String passCode) {
        final MutableLiveData<ActivateCheck> data = new MutableLiveData<>();

        RequestActivateCheck requestActivateCheck = new RequestActivateCheck(email, passCode);
        //番号確認コード検証を行う
        Call<ActivateCheck> callbackCall = myvotService.requestActivateCheck(requestActivateCheck);
        callbackCall.enqueue(new Callback<ActivateCheck>() {
            @Override
            public void onResponse(Call<ActivateCheck> call, Response<ActivateCheck> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<ActivateCheck> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * updateAuthToken() runs before the Call is created, so whatever it sets on the request is in
     * the JSON Retrofit serializes. A body is saved only when the request carried a password;
     * without one the member info is posted unsaved.
     */
    public LiveData<MemberInfo> getMemberInfo(final RequestMemberInfo requestMemberInfo) {
        //トークンを更新する
        requestMemberInfo.updateAuthToken();
        //会員情報取得を行う
        final MutableLiveData<MemberInfo> data = new MutableLiveData<>();
        Call<MemberInfo> callbackCall = myvotService.requestMemberInfo(requestMemberInfo);
        callbackCall.enqueue(new Callback<MemberInfo>() {
            @Override
            public void onResponse(Call<MemberInfo> call, Response<MemberInfo> response) {
                if (response != null && response.body() != null) {
                    MemberInfo memberInfo = response.body();
                    // The callback holds the request object itself, so the password is read when
                    // the reply arrives, not when the call was made; null and empty both skip the
                    // save.
                    if (!TextUtils.isEmpty(requestMemberInfo.getPassword())) {
                        memberInfo.saveWithPassword(requestMemberInfo.getPassword());
                    }
                    data.postValue(memberInfo);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<MemberInfo> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }

    /**
     * As in getMemberInfo, the token is set on the request before the Call is built. Whenever a
     * body arrives, save() runs, with the email and password taken from the request rather than
     * from the response.
     */
    public LiveData<MemberUpdate> getMemberUpdate(final RequestMemberUpdate requestMemberUpdate) {
        //トークンを更新する
        requestMemberUpdate.updateAuthToken();
        //会員情報更新を行う
        final MutableLiveData<MemberUpdate> data = new MutableLiveData<>();
        Call<MemberUpdate> callbackCall = myvotService.requestMemberUpdate(requestMemberUpdate);
        callbackCall.enqueue(new Callback<MemberUpdate>() {
            @Override
            public void onResponse(Call<MemberUpdate> call, Response<MemberUpdate> response) {
                if (response != null && response.body() != null) {
                    MemberUpdate memberUpdate = response.body();
                    // Both values are read from the request at reply time, so a change made to it
                    // while the call is in flight is what gets saved.
                    memberUpdate.save(requestMemberUpdate.getEmail(), requestMemberUpdate.getPassword());
                    data.postValue(memberUpdate);
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<MemberUpdate> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }


    /**
     * Sets the token on the request, posts it to the reader endpoint and passes the Barcode body
     * through unsaved; null on an error status or failure.
     */
    public LiveData<Barcode> requestBarcode(RequestBarcode requestBarcode) {
        //トークンを更新する
        requestBarcode.updateAuthToken();
        //バーコード取得を行う
        final MutableLiveData<Barcode> data = new MutableLiveData<>();
        Call<Barcode> callbackCall = myvotService.requestBarcode(requestBarcode);
        callbackCall.enqueue(new Callback<Barcode>() {
            @Override
            public void onResponse(Call<Barcode> call, Response<Barcode> response) {
                if (response != null) {
                    data.postValue(response.body());
                } else {
                    data.postValue(null);
                }
            }

            @Override
            public void onFailure(Call<Barcode> call, Throwable t) {
                data.postValue(null);
            }
        });
        return data;
    }
}
