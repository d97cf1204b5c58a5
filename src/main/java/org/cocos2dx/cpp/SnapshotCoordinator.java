package org.cocos2dx.cpp;

/**
 * Holds the process's one shared coordinator instance. GoogleCloud calls destory() (sic) when it
 * takes a new SnapshotsClient, which drops that instance; nothing here creates one.
 */
public class SnapshotCoordinator
{
    private static SnapshotCoordinator instance_;

    public static void destory()
    {
        instance_ = null;
    }
}
