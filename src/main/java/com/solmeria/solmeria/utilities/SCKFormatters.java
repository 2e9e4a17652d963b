/*
 * Turns an access log type into localized display text. A switch maps each handled enum constant
 * to one string resource id, and the text is then read through the given context. Constants the
 * switch does not name give an empty string, with no resource lookup at all.
 */
package com.solmeria.solmeria.utilities;

import android.content.Context;
import android.support.annotation.NonNull;

import com.solmeria.passepartout.enums.SCKAccessLogType;
import com.solmeria.solmeria.R;

public class SCKFormatters {
    public static String formatAccessLog(@NonNull Context context, @NonNull SCKAccessLogType accessLogType) {
        // Zero never reaches getString, because every case that breaks sets a real id and the
        // default branch returns first.
        int stringId = 0;

        // Switching on a null enum throws a NullPointerException in Java, so the NonNull contract
        // on accessLogType is required.
        switch (accessLogType) {
            case Access:
                stringId = R.string.access_type_access;
                break;
            case AutoOpen:
                stringId = R.string.access_type_auto_open;
                break;
            case Checkin:
                stringId = R.string.access_type_checkin;
                break;
            case TocToc:
                stringId = R.string.access_type_toc_toc;
                break;
            case Close:
                stringId = R.string.access_type_close;
                break;
            case KeypadPin:
                stringId = R.string.access_type_pin;
                break;
            case ReaderPin:
                stringId = R.string.access_type_reader;
                break;
            case SMSPin:
                stringId = R.string.access_type_sms_pin;
                break;

            case CRLock_Door_Open:
                stringId = R.string.access_type_crlock_door_opened;
                break;
            case CRLock_Door_Status_Invalid:
                stringId = R.string.access_type_crlock_door_status_invalid;
                break;
            case CRLock_Door_Close:
                stringId = R.string.access_type_crlock_door_closed;
                break;
            case CRLock_Handle_Open:
                stringId = R.string.access_type_crlock_handle_opened;
                break;
            // The lock-named constants here and for Job_Close_Invalid_Lock map to handle-named
            // resources, so renaming either side means keeping both in step.
            case CRLock_Lock_Status_Invalid:
                stringId = R.string.access_type_crlock_handle_status_invalid;
                break;
            case CRLock_Handle_Close:
                stringId = R.string.access_type_crlock_handle_closed;
                break;



            case CRLock_Unlock:
                stringId = R.string.access_type_crlock_unlock;
                break;
            case CRLock_Job_Begin:
                stringId = R.string.access_type_crlock_job_begin;
                break;
            case CRLock_Job_Close:
                stringId = R.string.access_type_crlock_job_closed;
                break;
            case CRLock_Job_Close_Invalid_Door:
                stringId = R.string.access_type_crlock_job_closed_invalid_door;
                break;
            case CRLock_Job_Close_Invalid_Lock:
                stringId = R.string.access_type_crlock_job_closed_invalid_handle;
                break;

            // An enum constant added without a case here falls into this branch, and its log entry
            // shows as empty text until a mapping is added.
            default:
                return "";
        }

        // The text is resolved through the caller's context, so it follows that context's resource
        // configuration.
        return context.getString(stringId);
    }

}
