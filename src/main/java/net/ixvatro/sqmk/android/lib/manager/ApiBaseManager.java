/*
 * Base for managers that read results out of an ApiHandle, which pairs an ApiBase request with the
 * class it was created for. Each public reader returns a fixed fallback when the handle or its
 * ApiBase is null, so a listener can pass in the null handle it receives after a failed start.
 * Subclasses build handles and call them, then get the typed request back through a class check.
 */
package net.ixvatro.sqmk.android.lib.manager;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.api.ApiException;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROStrings;
import net.ixvatro.sqmk.android.lib.utils.net.NetUtils;

public class ApiBaseManager {
    /**
     * Falls back to RESULT_NG when there is no handle or the handle holds no API object.
     */
    public int getResponceCode(ApiHandle aHandle) {
        int ret = ApiBase.RESULT_NG;
        if (aHandle != null && aHandle.mApiBase != null) {
            ret = aHandle.mApiBase.getResCode();
        }
        return ret;
    }

    public String getResultMessage(ApiHandle aHandle) {
        // With no request to ask, the message is the library's connection-error string.
        String ret = IXVATROStrings.ERROR_CONNECTION();
        if (aHandle != null && aHandle.mApiBase != null) {
            ret = aHandle.mApiBase.getResultMessage();
        }
        return ret;
    }

    public boolean getSuccess(ApiHandle aHandle) {
        boolean ret = false;
        if (aHandle != null && aHandle.mApiBase != null) {
            ret = aHandle.mApiBase.getSuccess();
        }
        return ret;
    }

    public boolean isProcessing(ApiHandle aHandle) {
        boolean ret = false;
        if (aHandle != null && aHandle.mApiBase != null) {
            ret = aHandle.mApiBase.isProcessing();
        }
        return ret;
    }

    /**
     * This is an inner, non-static class, so a handle can only be created through a manager
     * instance.
     */
    public class ApiHandle {
        ApiBase mApiBase;
        private Class mApiClass;

        ApiHandle(ApiBase base, Class apiClass) {
            mApiBase = base;
            mApiClass = apiClass;
        }

        /**
         * Callers only need to catch ApiException. One thrown by the request passes through
         * unchanged, and the wrapper built below has a null message.
         */
        void call() throws ApiException {
            try {
                mApiBase.call();
            } catch (Exception e) {
                if (e instanceof ApiException) throw (ApiException) e;
                // Any other failure is wrapped in an ApiException
                ApiException ae = new ApiException(null);
                ae.initCause(e);
                throw ae;
            }
        }

        public ApiBase getApiBase() {
            return mApiBase;
        }

        /**
         * Returns the request only when the class recorded at construction equals the given one
         * exactly. Any other class yields null, which the typed getters turn into null or an empty
         * list.
         */
        ApiBase getApiBase(Class apiClass) {
            return mApiClass.equals(apiClass) ? mApiBase : null;
        }

        NetUtils.GetAsyncHttpException getLastException() {
            return mApiBase == null ? null : mApiBase.getLastException();
        }

    }

}
