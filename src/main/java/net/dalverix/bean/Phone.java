/*
 * Empty class with no fields or methods, so it carries no data.
 */
package net.dalverix.bean;

public class Phone {
}
