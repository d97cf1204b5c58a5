/*
 * Application subclass that sets up library logging when constructed, keeps a process-wide
 * string-keyed object map for callers to store and fetch values, and clears ResourceManager
 * resources on termination.
 */
package net.ixvatro.sqmk.android.lib;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.utils.LogAdapter;

public class
    IXVATROApplication
    extends Application
{
    /**
     * Uses LIB_PACK_NAME before its declaration; this compiles because both are constant
     * expressions referenced by qualified name.
     */
    private static final String ERROR_TAG = IXVATROApplication.LIB_PACK_NAME + ".ERROR";

    public static final String LIB_PACK_NAME = "net.ixvatro.lib";

    private Map mPersistents;

    public
        IXVATROApplication()
    {
        LogAdapter.init(LIB_PACK_NAME, SQEXBuildConst.DEBUG);
        mPersistents = new HashMap();
    }

    /**
     * The body is empty, so exceptions handed here from ApiBase are not printed.
     */
    public static void
    printStackTrace(Object obj, Exception ex)
    {
    }

    public void
    addObject(String key, Object object)
    {
        mPersistents.put(key, object);
    }

    public Object
    getObject(String key)
    {
        // Returns null when the key was never added or has been removed.
        return mPersistents.get(key);
    }

    @Override
    public void
    onTerminate()
    {
        ResourceManager.clearResources();
    }

    public void
    removeObject(String key)
    {
        mPersistents.remove(key);
    }
}
