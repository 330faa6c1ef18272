// A plain stand-in for Unity's player view: Unity is a whole engine that no registry serves.
// It renders nothing; each call that MainActivity makes is logged under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
    public UnityPlayer(Context context)
    {
        super(context);
    }

    public void quit()
    {
        Log.i("Unity", "quit");
    }

    public void pause()
    {
        Log.i("Unity", "pause");
    }

    public void resume()
    {
        Log.i("Unity", "resume");
    }
}
