/*
 * A Unity player activity that loads the native eigcwrapper library and passes its create, resume,
 * pause and destroy callbacks on to a helper object, after the superclass handles each one.
 */
package com.ericsson.eigc;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class Eigc extends UnityPlayerActivity {
    private EigcActivity mEigcActivity;

    static {
        // The library loads when this class loads, so the native notifyEngine method is bound
        // before onResume first calls it.
        System.loadLibrary("eigcwrapper");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEigcActivity = new EigcActivity();
        mEigcActivity.onCreate(savedInstanceState, getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        mEigcActivity.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mEigcActivity.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mEigcActivity.onDestroy();
    }
}
