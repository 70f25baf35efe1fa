/*
 * Pairs each RequestType with two string resources, one shown while the request runs and one on
 * success, and finds the entry for a given request type.
 */
package com.prilavan.globals.enums;

import app.api.RequestType;

import com.prilavan.R;
import com.prilavan.globals.AppGlobals;

public enum RequestMessage
{
    /**
     * Arguments are the request type, the in-progress message and the success message; this entry
     * is also the fallback for types with no entry.
     */
    PROJECTS (RequestType.PROJECTS, R.string.load_projects, R.string.empty),
    SOPS (RequestType.SOPS, R.string.updating_sops, R.string.empty),
    ALERTS (RequestType.GET_ALERTS, R.string.updating_alerts, R.string.empty),
    UPLOAD_ALERT_IMAGE (RequestType.UPLOAD_ALERT_IMAGE, R.string.msg_uploading_image, R.string.msg_image_saved_success),
    CREATE_NEW_ALERT (RequestType.CREATE_ALERTS, R.string.create_new_alert, R.string.new_alert_success),
    UPDATE_ALERT (RequestType.UPDATE_ALERTS, R.string.update_alert, R.string.update_alert_success),
    SENSORS (RequestType.SENSORS, R.string.updating_sensors, R.string.empty),
    PIPES (RequestType.PIPES, R.string.updating_pipes, R.string.empty),
    TEMPLATES (RequestType.TEMPLATES, R.string.load_templates, R.string.empty),
    ADD_SENSOR (RequestType.ADD_SENSOR, R.string.msg_add_sensor, R.string.msg_add_sensor_success),
    INSTALL_DEVICE (RequestType.INSTALL_DEVICE, R.string.msg_install_device, R.string.msg_install_device_success),
    UNINSTALL_SENSOR (RequestType.UNINSTALL_SENSOR, R.string.msg_uninstall_device, R.string.msg_uninstall_device_success),
    REMOVE_SENSOR (RequestType.REMOVE_SENSOR, R.string.msg_remove_sensor, R.string.msg_remove_sensor_success),
    ADD_SOP (RequestType.ADD_SOP, R.string.msg_add_sop, R.string.msg_add_sop_success),
    UPDATE_SOP ( RequestType.UPDATE_SOP, R.string.msg_edit_sop, R.string.msg_edit_sop_success),
    UPDATE_SENSOR (RequestType.UPDATE_SENSOR, R.string.msg_updating_sensor, R.string.msg_edit_sensor_success),
    SEARCH_SENSOR (RequestType.SEARCH_SENSOR, R.string.msg_searching_sensor, R.string.empty),
    BIT_RESULT (RequestType.BIT_RESULT, R.string.msg_load_self_test, R.string.empty),
    GET_ADDRESS (RequestType.GET_ADDRESS, R.string.msg_find_address, R.string.empty),
    ASSEMBLY (RequestType.ASSEMBLY, R.string.msg_loading_assembly_line_result, R.string.empty);

    /**
     * Matched by identity in getRequestMessage, which is exact for enum constants.
     */
    private RequestType m_eRequest;
    private int m_nMessageResId;
    private int m_nSuccessMessageResId;

    private RequestMessage(RequestType eRequest, int nMessageResId, int nSuccessMessageResId)
    {
        m_eRequest = eRequest;
        m_nMessageResId = nMessageResId;
        m_nSuccessMessageResId = nSuccessMessageResId;
    }

    /**
     * Scans the constants in declaration order and returns the first with a matching type. A null
     * or unlisted type yields PROJECTS, so callers get its resources rather than null.
     */
    public static RequestMessage getRequestMessage(RequestType eRequet)
    {
        RequestMessage eMessage = PROJECTS;
        try {
            for (RequestMessage eValue : RequestMessage.values()) {
                if (eValue.m_eRequest == eRequet) {
                    return eValue;
                }
            }
        }catch (Throwable t){
            // Only a failure during the scan lands here; it is logged, and PROJECTS is still
            // returned.
            AppGlobals.logError(t);
        }
        return eMessage;
    }

    /**
     * Text shown while the request is in progress.
     */
    public int getMessageResId() {
        return m_nMessageResId;
    }

    /**
     * Text for a successful result; several entries share R.string.empty here.
     */
    public int getSuccessMessageResId() {
        return m_nSuccessMessageResId;
    }
}
