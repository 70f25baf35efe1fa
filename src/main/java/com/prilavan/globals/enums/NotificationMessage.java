/*
 * Pairs each InstallClient result code with the string resource shown for it, and finds the entry
 * for a given code.
 */
package com.prilavan.globals.enums;

import app.api.InstallClient;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

public enum NotificationMessage
{
    /**
     * Also serves as the fallback for codes with no entry below.
     */
    SUCCESS (InstallClient.ClientListener.ResultCode.SUCCESS, R.string.success),
    TIME_OUT (InstallClient.ClientListener.ResultCode.TIME_OUT, R.string.error_time_out_message),
    CONNECTION_ERROR(InstallClient.ClientListener.ResultCode.CONNECTION_ERROR, R.string.connection_error),
    ERROR_ON_SERVER (InstallClient.ClientListener.ResultCode.ERROR_ON_SERVER, R.string.error_on_server),
    NOT_AUTHORIZED_ACTION (InstallClient.ClientListener.ResultCode.NOT_AUTHORIZED_ACTION, R.string.notification_not_authorized_action),
    ALREADY_IN_PROGRESS (InstallClient.ClientListener.ResultCode.ALREADY_IN_PROGRESS, R.string.alrady_in_progress),
    ALREADY_EXIST (InstallClient.ClientListener.ResultCode.ALREADY_EXIST, R.string.sensor_already_exist),
    SENSOR_HAVE_INSTALLED_DEVICE (InstallClient.ClientListener.ResultCode.SENSOR_HAVE_INSTALLED_DEVICE, R.string.sensor_has_installed_device_already),
    INVALID_DEVICE_TYPE (InstallClient.ClientListener.ResultCode.INVALID_DEVICE_TYPE, R.string.invalid_device_type),
    INTERNAL_ERROR (InstallClient.ClientListener.ResultCode.INTERNAL_ERROR, R.string.internal_error),
    BUSY_DEVICE (InstallClient.ClientListener.ResultCode.BUSY_DEVICE, R.string.device_is_busy_in_project),
    SENSOR_NOT_FOUND (InstallClient.ClientListener.ResultCode.SENSOR_NOT_FOUND, R.string.no_data);

    /**
     * Compared by identity in getNotificationMessage, which is exact for enum constants.
     */
    private InstallClient.ClientListener.ResultCode m_eNotification;
    private int m_nStringResId;

    private NotificationMessage(InstallClient.ClientListener.ResultCode eNotification, int nStringId)
    {
        m_eNotification = eNotification;
        m_nStringResId = nStringId;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches. A null or
     * unlisted code falls back to SUCCESS, so the result is never null.
     */
    public static NotificationMessage getNotificationMessage(InstallClient.ClientListener.ResultCode eNotification)
    {
        NotificationMessage eMessage = SUCCESS;
        try {
            for (NotificationMessage eValue : NotificationMessage.values()) {
                if (eValue.m_eNotification == eNotification) {
                    return eValue;
                }
            }
        }catch (Throwable t){
            // Only a failure during the scan lands here; it is logged, and SUCCESS is still
            // returned.
            AppGlobals.logError(t);
        }
        return eMessage;
    }

    /**
     * Resource id of the text shown for this result.
     */
    public int getStringResId() {
        return m_nStringResId;
    }
}
