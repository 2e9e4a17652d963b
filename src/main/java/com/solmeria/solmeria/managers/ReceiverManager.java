package com.solmeria.solmeria.managers;

import android.content.Context;

/**
 * Holds the context that the app's broadcast receivers are registered with; set up once by init.
 */
public class ReceiverManager {

    private static ReceiverManager instance;

    private final Context context;

    private ReceiverManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first call sets the context; later calls return the same manager.
     */
    public static synchronized ReceiverManager init(Context context) {
        if (instance == null) {
            instance = new ReceiverManager(context);
        }
        return instance;
    }
}
