/*
 * Declares a single no-argument callback that produces a String result.
 */
package com.alderel.test;

interface ResponseHandler {
    public String execute();
}
