/*
 * Declares an empty class with no fields or methods.
 */
package com.evtavik.bonus.util;

public class BonusEvent {
}
