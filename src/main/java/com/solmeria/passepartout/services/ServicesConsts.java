/*
 * String action names and the notification id used by the Solmeria service, held as constants in
 * nested interfaces so callers refer to them as ACTION.X and NOTIFICATION_ID.X.
 */
package com.solmeria.passepartout.services;

/**
 * Solmeria custom service consts
 */

public class ServicesConsts {
    /**
     * Actions for the Solmeria service
     */
    public interface ACTION {
        String MAIN_ACTION = "main";
        String PREV_ACTION = "prev";
        String PLAY_PAUSE_ACTION = "play_pause";
        String NEXT_ACTION = "next";
        String STARTFOREGROUND_ACTION = "startforeground";
        String STOPFOREGROUND_ACTION = "stopforeground";
    }

    /**
     * Notifications ids
     */
    public interface NOTIFICATION_ID {
        int FOREGROUND_SERVICE = 101;
    }
}
