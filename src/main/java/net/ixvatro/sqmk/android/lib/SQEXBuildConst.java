package net.ixvatro.sqmk.android.lib;

/**
 * BUILDNO must equal the text of ct.inf, or ApiBase.init throws.
 */
public class
    SQEXBuildConst
{
    /**
     * library build number
     */
    public static final long BUILDNO = 1443404479L;

    /**
     * debug flag
     */
    public static final boolean DEBUG = false;
}
