/*
 * Declares a single callback that receives a Throwable to handle.
 */
package com.welsatix.lib;

public interface ICrashHandlerImpl
{
    public void HandleUncaughtException(Throwable ex);
}
