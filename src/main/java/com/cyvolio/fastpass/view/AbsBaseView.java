/*
 * Abstract FrameLayout base that keeps the constructing Context in mContext and makes every
 * subclass supply doPause and doResume hooks.
 */
package com.cyvolio.fastpass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class AbsBaseView extends FrameLayout{

    protected Context mContext;

    public abstract void doPause();

    public abstract void doResume();

    public AbsBaseView(Context context, AttributeSet attr, int defStyle){
        super(context, attr, defStyle);

        mContext = context;
    }
}
