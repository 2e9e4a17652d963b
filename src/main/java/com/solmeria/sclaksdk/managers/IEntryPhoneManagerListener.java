/*
 * Receives an entry-phone outcome as one of four status codes, 1000 to 1003.
 */
package com.solmeria.sclaksdk.managers;

public interface IEntryPhoneManagerListener
{
    int ENTRYPHONE_STATUS_ACCEPTED = 1000;
    int ENTRYPHONE_STATUS_DENIED = 1001;
    int ENTRYPHONE_STATUS_CANCELLED = 1002;
    int ENTRYPHONE_STATUS_ACCEPTED_WITH_ERROR = 1003;

    void responseReceived(int status);
}
