/*
 * Keeps the Context given at construction in a private field.
 */
package com.meldalio.metaldetector;

import android.content.Context;

public class SFun {

    private Context myActivity;

    public SFun(Context c) {
        myActivity = c;
    }

}
