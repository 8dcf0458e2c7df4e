/*
 * An activity adding no members to the PLActivity it extends.
 */
package net.dorrilin.common;

public class AccountInfo extends PLActivity {
}
