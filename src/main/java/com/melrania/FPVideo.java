package com.melrania;

import android.app.Activity;

// declared in the manifest in landscape; ValidateGame checks it
public class FPVideo extends Activity
{
}
