package com.prilavan.globals.enums;

import app.api.AqsClient;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

/**
 * Maps each client result code to the string resource shown to the user for it.
 */
public enum NotificationMessage
{
    SUCCESS (AqsClient.ClientListener.ResultCode.SUCCESS, R.string.success),
    TIME_OUT (AqsClient.ClientListener.ResultCode.TIME_OUT, R.string.error_time_out_message),
    CONNECTION_ERROR(AqsClient.ClientListener.ResultCode.CONNECTION_ERROR, R.string.connection_error),
    ERROR_ON_SERVER (AqsClient.ClientListener.ResultCode.ERROR_ON_SERVER, R.string.error_on_server),
    NOT_AUTHORIZED_ACTION (AqsClient.ClientListener.ResultCode.NOT_AUTHORIZED_ACTION, R.string.notification_not_authorized_action),
    ALREADY_IN_PROGRESS (AqsClient.ClientListener.ResultCode.ALREADY_IN_PROGRESS, R.string.alrady_in_progress),
    ALREADY_EXIST (AqsClient.ClientListener.ResultCode.ALREADY_EXIST, R.string.sensor_already_exist),
    SENSOR_HAVE_INSTALLED_DEVICE (AqsClient.ClientListener.ResultCode.SENSOR_HAVE_INSTALLED_DEVICE, R.string.sensor_has_installed_device_already),
    INVALID_DEVICE_TYPE (AqsClient.ClientListener.ResultCode.INVALID_DEVICE_TYPE, R.string.invalid_device_type),
    INTERNAL_ERROR (AqsClient.ClientListener.ResultCode.INTERNAL_ERROR, R.string.internal_error),
    BUSY_DEVICE (AqsClient.ClientListener.ResultCode.BUSY_DEVICE, R.string.device_is_busy_in_project);

    private AqsClient.ClientListener.ResultCode m_eNotification;
    private int m_nStringResId;

    private NotificationMessage(AqsClient.ClientListener.ResultCode eNotification, int nStringId)
    {
        m_eNotification = eNotification;
        m_nStringResId = nStringId;
    }

    /**
     * Returns the constant whose result code is identical to the argument. A null or unmatched
     * code falls back to SUCCESS, so an unknown result shows the success text.
     */
    public static NotificationMessage getNotificationMessage(AqsClient.ClientListener.ResultCode eNotification)
    {
        // This is the fallback only. The loop returns on the first match, so each result code
        // should appear in just one constant.
        NotificationMessage eMessage = SUCCESS;
        try {
            for (NotificationMessage eValue : NotificationMessage.values()) {
                if (eValue.m_eNotification == eNotification) {
                    return eValue;
                }
            }
        }catch (Throwable t){
            AppGlobals.logError(t);
        }
        return eMessage;
    }

    public int getStringResId() {
        return m_nStringResId;
    }
}
