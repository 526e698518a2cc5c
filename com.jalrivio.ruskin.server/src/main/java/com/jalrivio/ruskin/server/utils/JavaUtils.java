package com.jalrivio.ruskin.server.utils;

/**
 * Miscellaneous utils for the Java development environment
 */
public class JavaUtils
{
    /**
     * @param s the stack trace of the current thread
     * @return The method name from which this was called. e.g. if called from a method 'public void blah()' this will return "blah"
     */
    public static String getMethodString(StackTraceElement[] s)
    {
        // Returns the method name of the frame right after the first getStackTrace frame. For
        // Thread.currentThread().getStackTrace() that is the calling method. Returns "" if no
        // frame follows.
        boolean ret = false;
        
        for (StackTraceElement stackTraceElement : s)
        {
            if (ret) {
                return stackTraceElement.getMethodName();
            }
            ret = stackTraceElement.getMethodName().equals("getStackTrace");
        }
        return "";
    }
}
