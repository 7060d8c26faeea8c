/*
 * The three outcomes of a request: a good response, an error response, or none.
 */
package jp.co.melvolor.myvot.viewmodel;

import jp.co.melvolor.myvot.model.response.BaseResponse;

public interface MyvotCallback {

    /**
     * Gets the response that the calling method judged successful.
     */
    void onSuccess(BaseResponse info);

    void onError(BaseResponse info);

    /**
     * Called with no response, when the observed value was null.
     */
    void onFailure();

}
