package org.cocos2dx.cpp;

/**
 * Coordinates snapshot use for the whole process through one shared instance. GoogleCloud calls
 * destory() (sic) when it takes a new SnapshotsClient, so nothing coordinated for an earlier
 * client carries over. Nothing else here uses the coordinator.
 */
public class SnapshotCoordinator
{
    private static SnapshotCoordinator instance_;

    public static void destory()
    {
        instance_ = null;
    }
}
