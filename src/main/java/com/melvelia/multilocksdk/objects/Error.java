/*
 * Carries an error as three public string fields, all null after construction.
 */
package com.melvelia.multilocksdk.objects;

public class Error {

    public String mDomain;
    public String mErrorCode;
    public String mErrorMsg;

    public Error() {}
}
