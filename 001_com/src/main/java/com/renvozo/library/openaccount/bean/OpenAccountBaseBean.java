/*
 * Empty class with no fields or methods of its own.
 */
package com.renvozo.library.openaccount.bean;

public class OpenAccountBaseBean {
}
