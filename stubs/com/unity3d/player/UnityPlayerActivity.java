// A plain stand-in for Unity's player activity: Unity is a whole engine that no registry serves.
// Only what MainActivity uses: the player that onCreate makes and shows.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
    }
}
