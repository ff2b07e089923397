/*
 * Two static helpers for settle tasks: one packs a status, remark and remark tag into a result
 * object, and the other turns an exception into a message and stack-trace pair.
 */
package kd.macc.cad.business.settle.common;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import kd.bos.algo.util.Tuple2;
import kd.macc.cad.business.settle.model.CalcSettleResult;

/**
 * 核算任务公共方法
 */
public class CalcSettleHelper {

    public static CalcSettleResult getCalcSettleResult(String status, String remark, String remarkTag) {
        CalcSettleResult result = new CalcSettleResult();
        result.setStatus(status);
        result.setRemark(remark);
        result.setRemarkTag(remarkTag);
        return result;
    }

    /**
     * 异常信息：t1 为异常消息，t2 为堆栈明细。反射调用的异常取其目标异常。
     */
    public static Tuple2<String, String> getExceptionErrorInfo(Exception e) {
        Throwable t = e;
        // Unwraps nested reflection wrappers down to the innermost non-null target, so the message
        // and trace show the real cause.
        while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
            t = ((InvocationTargetException) t).getTargetException();
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // A null message falls back to the class name, so t1 is never null.
        String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        return new Tuple2<>(msg, sw.toString());
    }
}
