/*
 * Empty package-private class with no members and no behavior.
 */
package com.belraria.nova.installer.recoverytool.runner;

class SystemCheckRunner$1 {}
