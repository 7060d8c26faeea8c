/*
 * Turns repository calls into callbacks. Each request method gets a LiveData from the
 * MyvotRepository singleton, observes it forever, and routes each delivered value to the given
 * MyvotCallback. A null value goes to onFailure. A non-null one goes to onSuccess or onError
 * according to the response's own flags, and a few types also count a second flag as success. The
 * status LiveData is separate: screens observe it, and setStatus posts changes to the main thread.
 * Observers added here are not removed, so a callback runs again whenever that LiveData emits
 * again.
 */
package jp.co.melvolor.myvot.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.io.IOException;

import jp.co.melvolor.myvot.BaseApplication;
import jp.co.melvolor.myvot.model.request.RequestBarcode;
import jp.co.melvolor.myvot.model.request.RequestMemberInfo;
import jp.co.melvolor.myvot.model.request.RequestMemberUpdate;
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
import jp.co.melvolor.myvot.repository.MyvotRepository;

import okhttp3.RequestBody;

import okio.Buffer;

public class MainViewModel extends ViewModel {

    public static final String TAG = "MainViewModel";

    /**
     * Holds no value until init() or setStatus() sets one, so an observer sees nothing before
     * then.
     */
    private MutableLiveData<ConnectionStatus> statusLiveData = new MutableLiveData<>();

    public MainViewModel() {

    }

    @Override
    protected void onCleared() {
        super.onCleared();
    }


    /**
     * Uses setValue, so it must run on the main thread, unlike setStatus.
     */
    public void init() {
        statusLiveData.setValue(ConnectionStatus.DONE);
    }

    /**
     * Exposed as read-only LiveData: screens can observe it, but only this class changes it.
     */
    public LiveData<ConnectionStatus> statusLiveData() {
        if (statusLiveData == null) {
            init();
        }
        return statusLiveData;
    }

    public void setStatus(final ConnectionStatus status) {
        // Posting to the main handler lets any thread change the status, because setValue needs
        // the main thread; the change lands later, in posting order.
        BaseApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                statusLiveData.setValue(status);
            }
        });
    }

    public void requestAlive(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        // observeForever must be called on the main thread, and with no lifecycle owner it keeps
        // delivering values after the screen stops.
        repository.getAlive().observeForever(new Observer<Alive>() {
            @Override
            public void onChanged(Alive alive) {
                // Null is read as no response at all; a non-null response is split on its own
                // success flag.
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
                    // A maintenance reply also goes to onSuccess, so the caller has to check
                    // isMaintenance itself.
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
                // AppVer has no success check here: any non-null response counts as success.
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

        // The token key and token issue requests follow the same null, success and error split as
        // the alive request.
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

    public void requestAgreement(final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.getAgreement().observeForever(new Observer<Agreement>() {
            @Override
            public void onChanged(Agreement agreement) {
                if(agreement != null) {
                    // A reply that carries a new agreement counts as success even when its success
                    // flag is false, so onSuccess must tell the two cases apart.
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

    public void requestActivate(final String email, final MyvotCallback callback) {
        MyvotRepository repository = MyvotRepository.getInstance();
        // The email goes to the repository unchanged; no null or empty check is made here.
        repository.getActivate(email).observeForever(new Observer<Activate>() {
            @Override
            public void onChanged(Activate activate) {
                if(activate != null) {
                    if(activate.isSuccess()) {
                        callback.onSuccess(activate);
                    } else {
                        callback.onError(activate);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestActivateCheck(final String email, final String passCode, final MyvotCallback callback) {

        MyvotRepository repository = MyvotRepository.getInstance();

        // The email and pass code are passed through as given; the repository call decides what an
        // invalid pair returns.
        repository.getActivateCheck(email, passCode).observeForever(new Observer<ActivateCheck>() {
            @Override
            public void onChanged(ActivateCheck activateCheck) {
                if(activateCheck != null) {
                    if(activateCheck.isSuccess()) {
                        callback.onSuccess(activateCheck);
                    } else {
                        callback.onError(activateCheck);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestMemberUpdate(RequestMemberUpdate request, final MyvotCallback callback) {

        MyvotRepository repository = MyvotRepository.getInstance();

        // The caller builds the request; only the callback is used inside the observer.
        repository.getMemberUpdate(request).observeForever(new Observer<MemberUpdate>() {
            @Override
            public void onChanged(MemberUpdate memberUpdate) {
                if(memberUpdate != null) {
                    if (memberUpdate.isSuccess()) {
                        callback.onSuccess(memberUpdate);
                    } else {
                        callback.onError(memberUpdate);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestMemberInfo(RequestMemberInfo request, final MyvotCallback callback) {

        MyvotRepository repository = MyvotRepository.getInstance();

        // The member info request is split the same way: null goes to onFailure, otherwise the
        // success flag decides.
        repository.getMemberInfo(request).observeForever(new Observer<MemberInfo>() {
            @Override
            public void onChanged(MemberInfo memberInfo) {

                if (memberInfo != null) {
                    if (memberInfo.isSuccess()) {
                        callback.onSuccess(memberInfo);
                    } else {
                        callback.onError(memberInfo);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    public void requestBarcode(String barcodeId, final MyvotCallback callback) {

        // Unlike the other requests, the barcode request object is built here from the id.
        RequestBarcode request = new RequestBarcode(barcodeId);
        MyvotRepository repository = MyvotRepository.getInstance();

        repository.requestBarcode(request).observeForever(new Observer<Barcode>() {
            @Override
            public void onChanged(Barcode barcode) {
                if (barcode != null) {
                    if (barcode.isSuccess()) {
                        callback.onSuccess(barcode);
                    } else {
                        callback.onError(barcode);
                    }
                } else {
                    callback.onFailure();
                }
            }
        });
    }


    /**
     * Writes the body into an okio buffer and reads it back as UTF-8 text. An IOException while
     * writing returns the exception's text instead of throwing.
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
