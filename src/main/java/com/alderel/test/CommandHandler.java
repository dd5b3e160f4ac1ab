/*
 * Declares a single-method contract whose process() returns a String.
 */
package com.alderel.test;

interface CommandHandler
{
	String process();
}
