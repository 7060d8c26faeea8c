/*
 * Follows the same pattern as MainViewModel: each request method observes a MyvotRepository
 * LiveData forever, sends null to onFailure, and sends a non-null response to onSuccess or onError
 * by its flags. It adds a token update request and has no member, activation or barcode requests.
 * Status changes go through a separate LiveData, which setStatus updates on the main thread
 * whatever thread calls it. Observers are not removed, so a callback fires again on each later
 * value of its LiveData.
 */
package jp.co.melvolor.myvot.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.io.IOException;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.model.response.Agreement;
import jp.co.melvolor.myvot.model.response.AgreementRegister;
import jp.co.melvolor.myvot.model.response.Alive;
import jp.co.melvolor.myvot.model.response.AppVer;
import jp.co.melvolor.myvot.model.response.Service;
import jp.co.melvolor.myvot.model.response.TokenIssue;
import jp.co.melvolor.myvot.model.response.TokenKey;
import jp.co.melvolor.myvot.model.response.TokenUpdate;
import jp.co.melvolor.myvot.repository.MyvotRepository;

import okhttp3.RequestBody;

import okio.Buffer;

public class SplashViewModel extends ViewModel {

    public static final String TAG = "SplashViewModel";

    /**
     * Starts empty; init() sets DONE, and setStatus changes it later.
     */
    private MutableLiveData<ConnectionStatus> statusLiveData = new MutableLiveData<>();

    public SplashViewModel() {

    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }


    /**
     * setValue requires the main thread, so this must be called from there.
     */
    public void init() {
        statusLiveData.setValue(ConnectionStatus.DONE);
    }

    /**
     * Returns the field as read-only LiveData, so observers cannot set the status.
     */
    public LiveData<ConnectionStatus> statusLiveData() {
        if (statusLiveData == null) {
            init();
        }
        return statusLiveData;
    }

    public void setStatus(final ConnectionStatus status) {
        // The update is posted to the main handler because setValue must run on the main thread;
        // callers on background threads can use this safely, and updates apply in posting order.
        BaseApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                statusLiveData.setValue(status);
            }
        });
    }

    public void requestAlive(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        // observeForever needs the main thread and no lifecycle owner, so the callback can run
        // after the screen that asked has stopped.
        repository.getAlive().observeForever(new Observer<Alive>() {
            @Override
            public void onChanged(Alive alive) {
                // Null means no response reached this point and goes to onFailure; otherwise the
                // success flag picks between onSuccess and onError.
                if(alive != null) {
                    if(alive.isSuccess()) {
                        callback.onSuccess(alive);
                    } else {
                        callback.onError(alive);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestService(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.getService().observeForever(new Observer<Service>() {
            @Override
            public void onChanged(Service service) {
                if(service != null) {
                    // Maintenance counts as success, so onSuccess receives both normal and
                    // maintenance replies and must check isMaintenance.
                    if(service.isSuccess() || service.isMaintenance()) {
                        callback.onSuccess(service);
                    } else {
                        callback.onError(service);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestAppVer(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.getAppVer().observeForever(new Observer<AppVer>() {
            @Override
            public void onChanged(AppVer appVer) {
                // Any non-null AppVer goes to onSuccess, because no success flag is checked for
                // it.
                if(appVer != null) {
                    callback.onSuccess(appVer);
                } else {
                    callback.onFailure();
                }
            }
        });

    }

    public void requestTokenKey(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        // The token key and token issue requests use the same three-way split as the alive
        // request.
        repository.getTokenKey().observeForever(new Observer<TokenKey>() {
            @Override
            public void onChanged(TokenKey tokenKey) {
                if(tokenKey != null) {
                    if (tokenKey.isSuccess()) {
                        callback.onSuccess(tokenKey);
                    } else {
                        callback.onError(tokenKey);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestTokenIssue(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.getTokenIssue().observeForever(new Observer<TokenIssue>() {
            @Override
            public void onChanged(TokenIssue tokenIssue) {
                if(tokenIssue != null) {
                    if(tokenIssue.isSuccess()) {
                        callback.onSuccess(tokenIssue);
                    } else {
                        callback.onError(tokenIssue);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestTokenUpdate(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        // The token update request has the same shape: null goes to onFailure, otherwise isSuccess
        // decides.
        repository.getTokenUpdate().observeForever(new Observer<TokenUpdate>() {
            @Override
            public void onChanged(TokenUpdate tokenUpdate) {
                if(tokenUpdate != null) {
                    if(tokenUpdate.isSuccess()) {
                        callback.onSuccess(tokenUpdate);
                    } else {
                        callback.onError(tokenUpdate);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestAgreement(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.getAgreement().observeForever(new Observer<Agreement>() {
            @Override
            public void onChanged(Agreement agreement) {
                if(agreement != null) {
                    // A new agreement is passed to onSuccess even when isSuccess is false, so the
                    // receiver has to check hasNewAgreement.
                    if(agreement.isSuccess() || agreement.hasNewAgreement()) {
                        callback.onSuccess(agreement);
                    } else {
                        callback.onError(agreement);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestAgreementRegister(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        // Registration success relies on isSuccess alone; there is no second flag here.
        repository.getAgreementRegister().observeForever(new Observer<AgreementRegister>() {
            @Override
            public void onChanged(AgreementRegister agreementRegister) {
                if(agreementRegister != null) {
                    if(agreementRegister.isSuccess()) {
                        callback.onSuccess(agreementRegister);
                    } else {
                        callback.onError(agreementRegister);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Renders a request body as UTF-8 text through an okio buffer, returning the exception's text
     * if writing fails.
     */
    private static String bodyToString(final RequestBody body){
        try {
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return e.toString();
        }
    }
}
