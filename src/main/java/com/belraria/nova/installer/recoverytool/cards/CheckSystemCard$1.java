/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.belraria.nova.installer.recoverytool.cards;

class CheckSystemCard$1 {}
