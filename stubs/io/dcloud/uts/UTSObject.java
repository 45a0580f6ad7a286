/*
 * Stand-in for the uni-app x runtime's base class of the objects that plugins take and give.
 */
package io.dcloud.uts;

public class UTSObject {
}
