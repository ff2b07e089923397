/*
 * Builds one text from an operation result so a failure can be logged or shown in a single
 * message, with each part on its own CRLF-separated line.
 */
package kd.macc.cad.common.helper;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Text of an operation result for logs and user messages.
 */
public class OperationResultHelper {

    /**
     * The result's own message followed by each error or validation message, one per line.
     */
    public static String errorMsgHandle(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A blank or whitespace-only top message is skipped, so the text never opens with an empty
        // line.
        if (result.getMessage() != null && !result.getMessage().trim().isEmpty()) {
            sb.append(result.getMessage());
        }
        if (result.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                if (info.getMessage() == null || info.getMessage().isEmpty()) {
                    continue;
                }
                // The separator goes only between parts, so with no top message the first info
                // message starts the text without a leading line break.
                if (sb.length() > 0) {
                    sb.append("\r\n");
                }
                sb.append(info.getMessage());
            }
        }
        return sb.toString();
    }
}
