// Stand-in for an outside SDK that can't be had here: only its start call, which the main
// screen makes first. It starts nothing; the key it is given is a placeholder.
package com.a.a;

import android.app.Application;

public class aa {
    public static void a(Application application, String appKey) {
    }
}
