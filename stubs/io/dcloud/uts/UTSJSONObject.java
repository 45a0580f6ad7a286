/*
 * Stand-in for the uni-app x runtime's base class of the JSON objects that JavaScript passes.
 */
package io.dcloud.uts;

public class UTSJSONObject {
}
