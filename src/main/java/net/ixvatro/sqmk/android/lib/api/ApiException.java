/*
 * Exception that carries the ApiBase instance whose call failed, so handlers can read that
 * instance's results.
 */
package net.ixvatro.sqmk.android.lib.api;

public class
ApiException
extends Exception
{
    private static final long serialVersionUID = 1L;

    private ApiBase mApi;

    public
    ApiException(ApiBase api)
    {
        mApi = api;
    }

    public
    ApiException(ApiBase api, String message)
    {
        super(message);
        mApi = api;
    }

    public ApiBase
    getApi()
    {
        return mApi;
    }
}
