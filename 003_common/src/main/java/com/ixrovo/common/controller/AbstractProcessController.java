/*
 * Contract for process controllers: an initialize step and a run step.
 */
package com.ixrovo.common.controller;

public interface AbstractProcessController {
    void initialize();
    void run();
}
