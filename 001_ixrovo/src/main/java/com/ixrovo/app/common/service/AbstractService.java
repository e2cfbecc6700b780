/*
 * Declares the start and stop lifecycle of a service; both may throw any exception.
 */
package com.ixrovo.app.common.service;

public abstract class AbstractService
{
    public abstract void start() throws Exception;
    public abstract void stop() throws Exception;
}
