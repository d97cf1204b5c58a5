// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here). Like the
// engine, it loads the game's native library named by the activity's meta-data
// "android.app.lib_name"; instead of the game's GL surface it shows a plain placeholder view.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

public class Cocos2dxActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            System.loadLibrary(info.metaData.getString("android.app.lib_name"));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        View placeholder = new View(this);
        placeholder.setBackgroundColor(Color.rgb(0x20, 0x30, 0x60));
        setContentView(placeholder);
    }
}
