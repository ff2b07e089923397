/*
 * Keeps one ProgressParamDto per progress id in a process-wide concurrent map. The task updates it
 * with setProgress while running and ends it with showSuccess or showError; pollers read the same
 * object with getProgressParam. Entries are created on the first write to an id.
 */
package kd.macc.cad.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.macc.cad.common.dto.ProgressParamDto;

/**
 * Progress store shared between a running task and whoever polls it, keyed by progress id. A null
 * id means "no progress wanted": reads give null and writes are ignored.
 */
public class ProgressHelper {

    /**
     * Static and concurrent, so writers and pollers in any thread of the process share the
     * entries.
     */
    private static final Map<String, ProgressParamDto> PROGRESS = new ConcurrentHashMap<>();

    public static ProgressParamDto getProgressParam(String progressId) {
        return progressId == null ? null : PROGRESS.get(progressId);
    }

    public static void setProgressParam(String progressId, ProgressParamDto paramDto) {
        if (progressId == null || paramDto == null) {
            return;
        }
        PROGRESS.put(progressId, paramDto);
    }

    /** Sets the step text and the percentage done (complete of a total of 100). */
    public static void setProgress(String progressId, String opContent, int durationTimes, int percent, String unit) {
        if (progressId == null) {
            return;
        }
        // Creates the entry when the task never set one, so progress can be reported without a
        // prior setProgressParam.
        ProgressParamDto dto = PROGRESS.computeIfAbsent(progressId, id -> new ProgressParamDto());
        dto.setOpContent(opContent);
        dto.setDurationTimes(durationTimes);
        // The total is fixed at 100 so complete reads directly as a percentage, overwriting any
        // total set before.
        dto.setTotal(100);
        // The percent is clamped to 0..100; e.g. 120 becomes 100 and -5 becomes 0.
        dto.setComplete(Math.max(0, Math.min(100, percent)));
        dto.setUnit(unit);
    }

    /** Ends the progress successfully: the message and all steps complete. */
    public static void showSuccess(String progressId, String message, int durationTimes) {
        if (progressId == null) {
            return;
        }
        ProgressParamDto dto = PROGRESS.computeIfAbsent(progressId, id -> new ProgressParamDto());
        dto.setOpContent(message);
        dto.setDurationTimes(durationTimes);
        // A total set earlier is kept; only a missing or non-positive one is reset to 100.
        if (dto.getTotal() == null || dto.getTotal() <= 0) {
            dto.setTotal(100);
        }
        // Complete equal to total makes the progress read as full.
        dto.setComplete(dto.getTotal());
    }

    /** Ends the progress with an error message; the count stays where it stopped. */
    public static void showError(String progressId, String message) {
        if (progressId == null) {
            return;
        }
        // Only the text is replaced; the entry is created if none exists, so a poller still sees
        // the error.
        PROGRESS.computeIfAbsent(progressId, id -> new ProgressParamDto()).setOpContent(message);
    }
}
