/*
 * Turns an exception into the same text printStackTrace would write, captured in a StringWriter
 * instead of a stream.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具
 */
public class ExceptionUtil {

    /**
     * 异常及其堆栈，转为文本
     */
    public static String wrapExceptionErrorInfo(Exception e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
