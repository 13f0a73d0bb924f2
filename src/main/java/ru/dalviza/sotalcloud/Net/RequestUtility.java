/*
 * Request helpers: a shared formatter that writes dates as ISO 8601 in UTC with a literal Z, and
 * the operator name used in reports.
 */
package ru.dalviza.sotalcloud.Net;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RequestUtility {
    static public DateFormat m_ISO8601Utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Returns the ext_id of the saved operator info when it is present and non-empty, otherwise
     * "unknown_operator".
     */
    public static String getOperatornameForReports(Context context) {
        String operator = AuthorizationRequest.getOperatorExtId(context);
        OperatorInfoRequest.OperatorInfoV2 loadedModel = OperatorInfoRequest.getSavedOperatorInfo();
        if (loadedModel != null && loadedModel.ext_id != null && !loadedModel.ext_id.isEmpty())
            operator = loadedModel.ext_id;
        else
            operator = "unknown_operator";
        return operator;
    }

    static {
        // Without the UTC zone, the formatter would use the device zone while still printing a
        // literal Z.
        m_ISO8601Utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
