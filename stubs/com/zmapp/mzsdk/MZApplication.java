// Stand-in for the app maker's channel SDK (sign-in and billing), which no registry serves:
// the Application base class that the app extends; it sets nothing up.
package com.zmapp.mzsdk;

import android.app.Application;

public class MZApplication extends Application {
}
