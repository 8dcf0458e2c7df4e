/*
 * Extends PLActivity and declares no fields or methods of its own.
 */
package net.dorrilin.common;

public class CustomLink extends PLActivity {
}
