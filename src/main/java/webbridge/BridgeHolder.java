/*
 * Declares an empty final class with no fields or methods.
 */
package webbridge;

public final class BridgeHolder
{
}
